@file:JvmName("ReportSenderKt")

package com.seldafen.app.diag

import com.seldafen.app.registry.AppRegistry
import com.seldafen.core.log.HealthCodeCount
import com.seldafen.core.log.ReportBody
import com.seldafen.core.log.ReportFacts
import com.seldafen.core.log.TimelineEvent
import com.seldafen.core.log.VerdictLine

/**
 * The real composer the frozen report is handed to; the default `build` of
 * [ReportSender.send].
 */
internal val realReportBody = {
        facts: ReportFacts,
        health: List<HealthCodeCount>,
        verdicts: List<VerdictLine>,
        events: List<TimelineEvent>,
        note: String?,
    -> AppRegistry.reportBody(facts, health, verdicts, events, note)
}

package com.seldafen.app.diag

import com.seldafen.core.log.HealthCodeCount
import com.seldafen.core.log.ReportFacts
import com.seldafen.core.log.TimelineEvent
import com.seldafen.core.log.VerdictLine

/**
 * The material for one report: facts, health code counts, verdict lines and
 * timeline events.
 */
data class ReportDraft(
    val facts: ReportFacts,
    val health: List<HealthCodeCount>,
    val verdicts: List<VerdictLine>,
    val events: List<TimelineEvent>,
)

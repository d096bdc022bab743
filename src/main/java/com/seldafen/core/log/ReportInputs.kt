package com.seldafen.core.log

import com.seldafen.core.state.HealthEntry
import com.seldafen.core.wire.ReasonCode

/**
 * Lists the live health statuses as `(code, severity)`, followed by the known history codes that are
 * no longer live (sorted), each with the number of times its code appears in [historyCodes].
 */
public fun healthCodeCounts(
    visible: List<HealthEntry>,
    historyCodes: List<String>,
): List<HealthCodeCount> {
    val live = visible.map { it.code.id to it.severity.id }
    val liveCodes = live.map { it.first }.toSet()
    // History codes unknown to ReasonCode are dropped, and repeated history codes collapse into
    // one row each.
    val enriched = live + (historyCodes.toSet() - liveCodes).sorted().mapNotNull { id ->
        ReasonCode.entries.firstOrNull { it.id == id }?.let { id to it.severity.id }
    }
    // A live code that never appears in history is still listed, with count zero.
    return enriched.map { (code, severity) ->
        HealthCodeCount(code = code, severity = severity, count = historyCodes.count { it == code })
    }
}

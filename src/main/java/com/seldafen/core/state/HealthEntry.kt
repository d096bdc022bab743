package com.seldafen.core.state

import com.seldafen.core.wire.ReasonCode
import com.seldafen.core.wire.Severity

/** One health entry; severity and connectivity impact default to the code's. */
data class HealthEntry(
    val code: ReasonCode,
    val args: Map<String, String> = emptyMap(),
    val severity: Severity = code.severity,
    val impactsConnectivity: Boolean = code.impactsConnectivity,
) {
    /** Identity from the code id and its args sorted by key, joined with ";". */
    val etag: String
        get() = (listOf(code.id) + args.keys.sorted().map { "$it=${args[it]}" }).joinToString(";")
}

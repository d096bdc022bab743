package com.seldafen.app.billing

/**
 * An answer from the rail: the [sell] decision, the optional [program], [webOpen] and [report]
 * values, and the [probe] list.
 */
data class RailAnswer(
    val sell: String,
    val program: String?,
    val webOpen: String?,
    val report: String?,
    val probe: List<String>,
)

package com.seldafen.app.paywall

/** Paywall core copy: optional title and body plus a list of facts. */
internal data class Core(
    val title: String?,
    val body: String?,
    val facts: List<String>,
)

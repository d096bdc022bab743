package com.seldafen.app.health

/**
 * Evidence object for the netdiag classifier.
 */
data class NetdiagEvidence(
    val layer: String,
    val confidence: String,
    val notes: List<String>,
)

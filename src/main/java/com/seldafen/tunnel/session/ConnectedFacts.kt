package com.seldafen.tunnel.session

/**
 * What one completed connect reports back.
 */
data class ConnectedFacts(
    val expiresAtMs: Long,
    val install: String,
    val hadTransitHop: Boolean,
    val sentTransitCc: Boolean,
    val onCarrier: Boolean,
    val qlink: Boolean,
    val pqWanted: Boolean,
    val carrierHint: String?,
    val remainingToday: Int? = null,
)

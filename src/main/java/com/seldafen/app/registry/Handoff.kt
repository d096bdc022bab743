package com.seldafen.app.registry

/**
 * A handoff: its reference, expiry time and URL.
 */
data class Handoff(
    val ref: String,
    val expiresAt: Long,
    val url: String,
)

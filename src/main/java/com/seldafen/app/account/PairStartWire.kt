package com.seldafen.app.account

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wire body of a pairing start, `{code, expires_at}`; snake_case on the wire,
 * so the expiry field carries its serial name.
 */
@Serializable
internal data class PairStartWire(
    val code: String,
    @SerialName("expires_at") val expiresAt: Long,
)

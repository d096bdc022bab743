package com.seldafen.app.account

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// StopRenewalWire is the wire shape of a stop-renewal reply (snake_case).
@Serializable
internal data class StopRenewalWire(
    val stopped: Boolean = false,
    @SerialName("access_ends_at") val accessEndsAt: Long = 0,
)

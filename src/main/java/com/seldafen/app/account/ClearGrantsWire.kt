package com.seldafen.app.account

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Wire form of the clear-grants response: `{ cleared, frozen_until }`. */
@Serializable
internal data class ClearGrantsWire(
    val cleared: Boolean = false,
    @SerialName("frozen_until") val frozenUntil: Long = 0L,
)

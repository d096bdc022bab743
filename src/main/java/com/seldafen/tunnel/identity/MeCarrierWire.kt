/*
 * Carrier state record; wire key resets_at maps to resetsAt, missing fields default.
 */
package com.seldafen.tunnel.identity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class MeCarrierWire(
    val state: String = "",
    @SerialName("resets_at") val resetsAt: Long = 0,
)

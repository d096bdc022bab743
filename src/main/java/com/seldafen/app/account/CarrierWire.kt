/*
 * Models a serialized record of byte allowance, byte usage, reset time and metering, mapping
 * snake_case keys onto Kotlin properties.
 */
package com.seldafen.app.account

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so any omitted key still decodes.
 */
@Serializable
data class CarrierWire(
    val state: String = "",
    @SerialName("allowance_bytes") val allowanceBytes: Long = 0,
    @SerialName("used_bytes") val usedBytes: Long = 0,
    @SerialName("resets_at") val resetsAt: Long = 0,
    val metered: Boolean = false,
    val upgrade: CarrierUpgradeWire? = null,
)

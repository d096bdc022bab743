/*
 * Serialized carrier upgrade; absent fields decode as an empty plan and zero allowance, read from
 * "allowance_bytes".
 */
package com.seldafen.app.account

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CarrierUpgradeWire(
    val plan: String = "",
    @SerialName("allowance_bytes") val allowanceBytes: Long = 0L,
)

/*
 * Per-window byte quota: all three fields are required, and the cap and moved totals are read from
 * snake_case keys.
 */
package com.seldafen.app.devices

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeviceQuotaWire(
    val window: String,
    @SerialName("cap_bytes") val capBytes: Long,
    @SerialName("moved_bytes") val movedBytes: Long,
)

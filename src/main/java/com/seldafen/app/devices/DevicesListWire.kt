/*
 * Models a serialized device list payload for kotlinx.serialization, mapping snake_case keys to
 * properties.
 */
package com.seldafen.app.devices

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing key decodes to an empty list or null instead of
 * failing.
 */
@Serializable
data class DevicesListWire(
    val devices: List<DeviceRowWire> = emptyList(),
    @SerialName("next_cursor") val nextCursor: String? = null,
    val total: Int? = null,
    val removable: Boolean? = null,
    @SerialName("seats_used") val seatsUsed: Long? = null,
    @SerialName("seats_max") val seatsMax: Long? = null,
)

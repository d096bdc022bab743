/*
 * Decoded mesh entry: state is required; missing name and addr4 become null, and missing
 * public_name becomes false.
 */
package com.seldafen.app.devices

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeviceMeshWire(
    val state: String,
    val name: String? = null,
    val addr4: String? = null,
    @SerialName("public_name") val publicName: Boolean = false,
)

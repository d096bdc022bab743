/*
 * Serializable settings record; all four fields have defaults, so any absent JSON key decodes
 * without error.
 */
package com.seldafen.tunnel.mesh

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class SettingsWire(
    val mode: String = "location",
    @SerialName("mesh_addr4") val addr4: String? = null,
    @SerialName("mesh_addr6") val addr6: String? = null,
    val dns: DnsWire = DnsWire(),
)

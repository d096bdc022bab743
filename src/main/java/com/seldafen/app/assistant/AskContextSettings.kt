/*
 * Holds nine optional text settings that kotlinx.serialization reads and writes, with @SerialName
 * mapping five fields to snake_case keys.
 */
package com.seldafen.app.assistant

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so input lacking any key still decodes.
 */
@Serializable
data class AskContextSettings(
    @SerialName("kill_switch")
    val killSwitch: String? = null,
    @SerialName("on_demand")
    val onDemand: String? = null,
    val dns: String? = null,
    val rotation: String? = null,
    val multihop: String? = null,
    @SerialName("app_routing")
    val appRouting: String? = null,
    @SerialName("access_method")
    val accessMethod: String? = null,
    @SerialName("split_tunnel")
    val splitTunnel: String? = null,
    @SerialName("allow_lan")
    val allowLan: String? = null,
)

/*
 * Enumerates check keys for kotlinx.serialization, which encodes and decodes each constant by its
 * @SerialName string rather than its Kotlin name, so a constant can be renamed without changing
 * its wire form.
 */
package com.seldafen.app.assistant

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class AskCheckKey {
    @SerialName("internet") INTERNET,
    @SerialName("control_plane") CONTROL_PLANE,
    @SerialName("handshake") HANDSHAKE,
    @SerialName("traffic") TRAFFIC,
    @SerialName("mtu") MTU,
    @SerialName("dns") DNS,
    @SerialName("vpn_permission") VPN_PERMISSION,
    @SerialName("battery") BATTERY,
    @SerialName("notifications") NOTIFICATIONS,
    @SerialName("private_dns") PRIVATE_DNS,
    @SerialName("app_version") APP_VERSION,
}

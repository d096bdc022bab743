/*
 * Holds a serializable snapshot of device network, VPN, notification, battery and DNS state, using
 * snake_case keys where SerialName is given.
 */
package com.seldafen.app.assistant

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails if network, vpn_permission, notifications or battery_unrestricted is missing,
 * while absent nullable fields become null.
 */
@Serializable
data class AskDiagSystem(
    val network: String,
    val metered: Boolean? = null,
    val ipv6: Boolean? = null,
    @SerialName("low_power") val lowPower: Boolean? = null,
    @SerialName("vpn_permission") val vpnPermission: String,
    val notifications: String,
    @SerialName("battery_unrestricted") val batteryUnrestricted: Boolean,
    @SerialName("always_on") val alwaysOn: String? = null,
    val lockdown: Boolean? = null,
    @SerialName("private_dns") val privateDns: String? = null
)

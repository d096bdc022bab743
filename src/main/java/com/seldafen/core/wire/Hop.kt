package com.seldafen.core.wire

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields without defaults (role, endpoint, pubkey, transport, pskMode, keepalive) must be present
 * when decoding; the rest may be omitted from the JSON.
 */
@Serializable
data class Hop(val role: String, val endpoint: String, val pubkey: String,
               @SerialName("allowed_ips") val allowedIPs: List<String> = emptyList(),
               val transport: String, @SerialName("psk_mode") val pskMode: String,
               val keepalive: Int,
               @SerialName("wide_dial") val wideDial: Boolean = false,
               val fwd: Boolean = false,
               @SerialName("alt_ports") val altPorts: List<Int> = emptyList(),
               @SerialName("trailer_v2") val trailerV2: Boolean = false,
               @SerialName("header_mask") val headerMask: Boolean = false,
               val carrier: Carrier? = null,
               val via: List<ViaBox> = emptyList(),
               @SerialName("route_reason") val routeReason: String? = null) {
    /**
     * Replaces the generated toString, so endpoint, pubkey and other fields never appear in logged
     * output.
     */
    override fun toString() = "Hop(role=$role, transport=$transport)"
}

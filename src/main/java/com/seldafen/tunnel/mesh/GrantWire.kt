package com.seldafen.tunnel.mesh

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wire form of one mesh grant. JSON keys are snake_case through explicit
 * @SerialName mappings.
 */
@Serializable
data class GrantWire(
    @SerialName("grant_id") val grantId: String,
    @SerialName("exit_member") val exitMember: String,
    val name: String? = null,
    val scope: String = "exit",
    val state: String = "active",
    @SerialName("ends_at") val endsAt: Long? = null,
    val label: String? = null,
    val devices: Int = 0,
    @SerialName("max_devices") val maxDevices: Int = 0,
    @SerialName("created_at") val createdAt: Long = 0,
)

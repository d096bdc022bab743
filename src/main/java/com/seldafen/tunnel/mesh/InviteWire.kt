package com.seldafen.tunnel.mesh

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Wire shape of an invite (snake_case fields). */
@Serializable
internal data class InviteWire(
    @SerialName("grant_id") val grantId: String,
    @SerialName("exit_member") val exitMember: String,
    val scope: String = "exit",
    val label: String? = null,
    @SerialName("max_devices") val maxDevices: Int = 0,
    @SerialName("created_at") val createdAt: Long = 0,
    @SerialName("expires_at") val expiresAt: Long = 0,
)

/*
 * Describes a set of optional session fields for kotlinx.serialization, with each one defaulting
 * to null when its key is absent.
 */
package com.seldafen.app.assistant

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only handshakeAge and rotationActive map to snake_case keys through SerialName; the other
 * properties use their own names as keys.
 */
@Serializable
data class AskDiagSession(
    val mtu: Int? = null,
    val obfuscation: Boolean? = null,
    val padding: Boolean? = null,
    @SerialName("handshake_age") val handshakeAge: AskHandshakeAge? = null,
    @SerialName("rotation_active") val rotationActive: Boolean? = null,
    val pq: Boolean? = null,
)

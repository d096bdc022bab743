package com.seldafen.app.mesh

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A single presence record: `t`, the `member` it concerns, whether that member is
 * `online`, and optional exit, usage and same-network details.
 */
@Serializable
data class PresenceWire(
    val t: String,
    val member: String,
    val online: Boolean,
    val exit: PresenceExitWire? = null,
    @SerialName("using_now") val usingNow: Int = 0,
    @SerialName("same_net") val sameNet: Boolean = false,
)

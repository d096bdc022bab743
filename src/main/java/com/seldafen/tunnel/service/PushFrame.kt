package com.seldafen.tunnel.service

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The push channel's wire frame; the frame type travels under the key `t`. */
@Serializable
internal data class PushFrame(
    @SerialName("t") val type: String = "",
    val reason: String? = null,
    val remaining: Long? = null,
)

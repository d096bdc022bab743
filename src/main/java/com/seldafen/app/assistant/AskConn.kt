package com.seldafen.app.assistant

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The `conn` object inside `ask_context`. */
@Serializable
data class AskConn(
    val state: String? = null,
    val hops: Int? = null,
    val access: String? = null,
    val since: String? = null,
    @SerialName("last_code") val lastCode: String? = null,
    @SerialName("pending_reconnect") val pendingReconnect: Boolean? = null,
)

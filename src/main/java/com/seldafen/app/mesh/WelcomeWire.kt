package com.seldafen.app.mesh

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** First message after admission. */
@Serializable
data class WelcomeWire(
    val t: String,
    val you: WelcomeYouWire,
    @SerialName("server_time") val serverTime: Long = 0L,
)

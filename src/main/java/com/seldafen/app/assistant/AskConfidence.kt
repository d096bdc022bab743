/*
 * Three-level confidence scale, serialized as the lowercase strings low, medium and high.
 */
package com.seldafen.app.assistant

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class AskConfidence {
    @SerialName("low") LOW,
    @SerialName("medium") MEDIUM,
    @SerialName("high") HIGH,
}

/*
 * Single strategy value, serialized under the tag "best_live_in_tier".
 */
package com.seldafen.app.assistant

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class AskStrategy {
    @SerialName("best_live_in_tier")
    BEST_LIVE_IN_TIER,
}

package com.seldafen.app.assistant

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The assistant's turn budget.
 */
@Serializable
data class AskLimitsWire(
    @SerialName("turns_left_today")
    val turnsLeftToday: Int,
    @SerialName("conversation_turns_left")
    val conversationTurnsLeft: Int,
)

package com.seldafen.app.assistant

import kotlinx.serialization.Serializable

/** A conversation: an optional context and its turns. */
@Serializable
data class AskTranscript(
    val ctx: String? = null,
    val turns: List<AskTranscriptTurn> = emptyList(),
)

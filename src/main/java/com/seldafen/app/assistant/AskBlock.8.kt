package com.seldafen.app.assistant

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/**
 * Discriminated fragment of an assistant reply. Every block carries a [fallback] text.
 *
 * Discriminator key is `type`.
 */
@Serializable
@JsonClassDiscriminator("type")
sealed class AskBlock {
    /**
     * Each subclass declares this as a constructor property with no default, so decoding a block
     * whose JSON lacks `fallback` fails instead of producing an empty string.
     */
    abstract val fallback: String

    /**
     * Notice with a severity [level] and markdown text [md].
     */
    @Serializable
    @SerialName("notice")
    data class Notice(
        val level: AskNoticeLevel,
        val md: String,
        override val fallback: String,
    ) : AskBlock()

    /**
     * Outcome carrying a structured [result] and optional [params].
     */
    @Serializable
    @SerialName("outcome")
    data class Outcome(
        val result: AskOutcomeResult,
        val params: JsonElement = JsonNull,
        override val fallback: String,
    ) : AskBlock()

}

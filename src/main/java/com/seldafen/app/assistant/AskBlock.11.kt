package com.seldafen.app.assistant

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * The JSON "type" field selects the subclass by its SerialName; other values fail decoding unless
 * a default deserializer is registered.
 */
@Serializable
@JsonClassDiscriminator("type")
sealed class AskBlock {
    abstract val fallback: String

    @Serializable
    @SerialName("snippet")
    data class Snippet(
        @SerialName("snippet_id") val snippetId: String,
        val lang: String,
        val value: String,
        override val fallback: String,
    ) : AskBlock()

    @Serializable
    @SerialName("sources")
    data class Sources(
        val items: List<AskSourceItem>,
        override val fallback: String,
    ) : AskBlock()

}

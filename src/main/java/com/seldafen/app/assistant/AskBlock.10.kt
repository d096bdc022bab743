package com.seldafen.app.assistant

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * The JSON "type" field selects the subclass by its serial name, "proposal" or "research", when
 * decoding.
 */
@Serializable
@JsonClassDiscriminator("type")
sealed class AskBlock {
    /**
     * Every block variant must supply fallback text.
     */
    abstract val fallback: String

    @Serializable
    @SerialName("proposal")
    data class Proposal(
        @SerialName("action_id") val actionId: String,
        override val fallback: String,
    ) : AskBlock()

    @Serializable
    @SerialName("research")
    data class Research(
        @SerialName("action_id") val actionId: String,
        @SerialName("label_key") val labelKey: String,
        override val fallback: String,
    ) : AskBlock()

}

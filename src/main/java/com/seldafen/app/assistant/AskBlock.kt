package com.seldafen.app.assistant

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * A single content block of one ask reply.
 *
 * Every block carries [fallback]: a plain-text rendering of the block.
 */
@Serializable
@JsonClassDiscriminator("type")
public sealed class AskBlock {
    /** Plain-text rendering of this block. */
    public abstract val fallback: String

    /** An action block. */
    @Serializable
    @SerialName("action")
    public data class Action(
        /** The action's key. */
        @SerialName("action_id")
        val actionId: String,
        /** Key of the label. */
        @SerialName("label_key")
        val labelKey: String,
        /** Display text of the label. */
        val label: String,
        /** The display style of the action. */
        val style: AskActionStyle,
        override val fallback: String,
    ) : AskBlock()

    /** A set of choices the user can pick from. */
    @Serializable
    @SerialName("choices")
    public data class Choices(
        val items: List<String>,
        override val fallback: String,
    ) : AskBlock()

}

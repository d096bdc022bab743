package com.seldafen.app.assistant

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/**
 * Polymorphic assistant block, told apart on the wire by a `type` discriminator.
 */
@Serializable
@JsonClassDiscriminator("type")
sealed class AskBlock {
    /**
     * Every block must carry this field. Neither subclass gives it a default, so
     * kotlinx.serialization rejects a payload that omits it or sends null. Confirm's params and
     * Connection's action_ids, by contrast, may be absent.
     */
    abstract val fallback: String

    /**
     * Proposal of an action for the user to confirm. [params] defaults to
     * [JsonNull] and is only written when it differs from that default.
     */
    @Serializable
    @SerialName("confirm")
    data class Confirm(
        @SerialName("action_id") val actionId: String,
        @SerialName("summary_key") val summaryKey: String,
        val params: JsonElement = JsonNull,
        val destructive: Boolean,
        @SerialName("expires_at") val expiresAt: Long,
        override val fallback: String,
    ) : AskBlock()

    /**
     * A block carrying any number of action ids. Defaults to an empty list
     * when the field is absent.
     */
    @Serializable
    @SerialName("connection")
    data class Connection(
        @SerialName("action_ids") val actionIds: List<String> = emptyList(),
        override val fallback: String,
    ) : AskBlock()
}

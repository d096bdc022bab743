package com.seldafen.app.assistant

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * The JSON "type" field picks the subclass by its SerialName, such as "denied" or "diag_request".
 */
@Serializable
@JsonClassDiscriminator("type")
sealed class AskBlock {

    abstract val fallback: String

    /**
     * A missing alternatives field decodes as an empty list.
     */
    @Serializable
    @SerialName("denied")
    data class Denied(
        val code: String,
        @SerialName("reason_key") val reasonKey: String,
        override val fallback: String,
        val alternatives: List<String> = emptyList(),
    ) : AskBlock()

    @Serializable
    @SerialName("diag_request")
    data class DiagRequest(
        @SerialName("why_key") val whyKey: String,
        override val fallback: String,
        @SerialName("action_id") val actionId: String? = null,
        val scope: List<String> = emptyList(),
    ) : AskBlock()

}

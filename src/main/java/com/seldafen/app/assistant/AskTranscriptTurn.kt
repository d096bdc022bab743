/*
 * Describes one serializable conversation turn: a required role plus optional fields, three of
 * which use snake_case names when serialized.
 */
package com.seldafen.app.assistant

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One turn of an [AskTranscript]. */
@Serializable
data class AskTranscriptTurn(
    val role: Role,
    val text: String? = null,
    @SerialName("response_json") val responseJson: String? = null,
    @SerialName("turn_id") val turnId: String? = null,
    @SerialName("received_at") val receivedAt: Long? = null,
    val outcomes: Map<String, String> = emptyMap(),
) {
    /**
     * Serialized by constant name, so renaming a constant changes the encoded value.
     */
    enum class Role {
        USER,
        ASSISTANT,
    }
}

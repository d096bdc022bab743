package com.seldafen.app.assistant

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

// Polymorphic base for assistant blocks, told apart by the JSON "type" field.
@Serializable
@JsonClassDiscriminator("type")
sealed class AskBlock {
    /**
     * Nested only, not an AskBlock subtype, so it is serialized without a "type" field.
     */
    @Serializable
    data class DiagnosisFinding(
        val code: String,
        val severity: AskFindingSeverity
    )

    /**
     * Likewise not an AskBlock subtype.
     */
    @Serializable
    data class DiagnosisCheck(
        val key: AskCheckKey,
        val result: AskCheckResult
    )
}

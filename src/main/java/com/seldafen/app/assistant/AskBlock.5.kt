package com.seldafen.app.assistant

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * The JSON "type" field picks the subclass, so "diagnosis" decodes as Diagnosis; missing checks,
 * findings or action_ids become empty lists.
 */
@Serializable
@JsonClassDiscriminator("type")
sealed class AskBlock {
    /** Diagnosis result with its checks, findings and action ids. */
    @Serializable
    @SerialName("diagnosis")
    data class Diagnosis(
        val state: AskNetdiagState,
        val layer: AskVerdictLayer,
        val confidence: AskConfidence,
        val possible: Boolean,
        val checks: List<DiagnosisCheck> = emptyList(),
        val findings: List<DiagnosisFinding> = emptyList(),
        @SerialName("action_ids")
        val actionIds: List<String> = emptyList(),
        override val fallback: String,
    ) : AskBlock()
}

package com.seldafen.app.assistant

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Severity of a finding; serialized in lowercase. */
@Serializable
enum class AskFindingSeverity {
    /**
     * Renaming a constant leaves its lowercase wire name unchanged.
     */
    @SerialName("info") INFO,
    @SerialName("warn") WARN,
    @SerialName("error") ERROR,
}

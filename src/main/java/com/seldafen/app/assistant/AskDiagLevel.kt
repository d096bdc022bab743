/*
 * Serializable severity levels, encoded as the lowercase names given in each SerialName annotation
 * rather than constant names.
 */
package com.seldafen.app.assistant

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Severity of a diagnostic event.
 */
@Serializable
enum class AskDiagLevel {
    @SerialName("info") INFO,
    @SerialName("warn") WARN,
    @SerialName("error") ERROR,
}

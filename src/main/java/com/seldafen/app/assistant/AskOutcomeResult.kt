/*
 * Lists four outcome results, each with a lowercase JSON name.
 */
package com.seldafen.app.assistant

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class AskOutcomeResult {
    /**
     * JSON carries these SerialName strings, so renaming a constant leaves the wire format
     * unchanged.
     */
    @SerialName("restored") RESTORED,
    @SerialName("refunded") REFUNDED,
    @SerialName("failed") FAILED,
    @SerialName("denied") DENIED,
}

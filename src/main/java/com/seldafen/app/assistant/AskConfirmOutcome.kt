/*
 * Three outcomes, encoded as the lowercase strings executed, denied or failed; any other string
 * fails to decode.
 */
package com.seldafen.app.assistant

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class AskConfirmOutcome {
    @SerialName("executed") EXECUTED,
    @SerialName("denied") DENIED,
    @SerialName("failed") FAILED,
}

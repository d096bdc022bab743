package com.seldafen.app.assistant

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The outcome of an executed action.
 */
@Serializable
enum class AskActionOutcome {
    /** The action landed. */
    @SerialName("applied") APPLIED,

    /** The action was started. */
    @SerialName("started") STARTED,

    /** The action could not run. */
    @SerialName("refused") REFUSED,

    /** The user dismissed the action without completing it. */
    @SerialName("cancelled") CANCELLED,
}

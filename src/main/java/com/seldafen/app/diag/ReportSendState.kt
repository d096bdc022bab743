package com.seldafen.app.diag

import com.seldafen.core.wire.ReasonCode

/**
 * The state of the encrypted-report flow, as returned by [ReportSender.send].
 */
sealed interface ReportSendState {
    data object Idle : ReportSendState

    data object Sending : ReportSendState

    /**
     * The upload was accepted (a 2xx other than 202, or 409). The screen shows the code.
     */
    data class Sent(val code: String, val expiresAtEpochSeconds: Long) : ReportSendState

    /**
     * A code was minted but the upload was not confirmed. [retrying] is true
     * when the upload was handed off (202) and false when it failed.
     */
    data class MintedNotUploaded(
        val code: String,
        val expiresAtEpochSeconds: Long,
        val retrying: Boolean,
    ) : ReportSendState

    /** No code can be shown; [retryable] tells whether trying again may help. */
    data class Failed(val reason: ReasonCode, val retryable: Boolean) : ReportSendState

    /**
     * The code to show, if any: [Sent] and [MintedNotUploaded] produce one,
     * the other states do not.
     */
    val shownCode: String? get() = when (this) {
        is Sent -> code
        is MintedNotUploaded -> code
        // Listing every state instead of an else keeps this when exhaustive, so a new state fails
        // to compile until it decides whether it shows a code.
        Idle, Sending, is Failed -> null
    }
}

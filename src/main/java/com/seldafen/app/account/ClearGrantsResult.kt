package com.seldafen.app.account

import com.seldafen.app.connect.ReasonCopy

/** Outcome of a clear-grants request. */
sealed interface ClearGrantsResult {
    /** Grants cleared; [frozenUntilEpochSeconds] is the returned freeze time in epoch seconds. */
    data class Done(val frozenUntilEpochSeconds: Long) : ClearGrantsResult

    /** Refused, carrying the entry to show for the reason. */
    data class Refused(val entry: ReasonCopy.Entry) : ClearGrantsResult
}

package com.seldafen.app.account

import com.seldafen.app.connect.ReasonCopy

// StopRenewalResult is the screen-facing result of the auto-renew stop.
sealed interface StopRenewalResult {
    /** The stop request completed. */
    data class Done(val stopped: Boolean, val accessEndsAtEpochSeconds: Long) : StopRenewalResult

    /** The stop request was declined; [entry] describes why. */
    data class Refused(val entry: ReasonCopy.Entry) : StopRenewalResult
}

package com.seldafen.app.account

import com.seldafen.app.connect.ReasonCopy

/** Outcome of starting a device pairing. */
sealed interface PairStartResult {
    /** Pairing started; carries the code and its expiry. */
    data class Started(val code: String, val expiresAtEpochSeconds: Long) : PairStartResult

    /** Pairing refused, carrying the reason entry. */
    data class Refused(val entry: ReasonCopy.Entry) : PairStartResult
}

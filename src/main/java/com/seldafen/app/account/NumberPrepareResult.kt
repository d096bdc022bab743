package com.seldafen.app.account

/** Result of preparing a number change. */
sealed interface NumberPrepareResult {
    /**
     * The prepared number, its last four digits, its expiry in epoch
     * seconds and the device count.
     */
    data class Prepared(
        val number: String,
        val last4: String,
        val expiresAtEpochSeconds: Long,
        val devices: Long,
    ) : NumberPrepareResult

    /** The prepare was refused with [failure]. */
    data class Refused(val failure: NumberChangeFailure) : NumberPrepareResult

    /** The prepare could not be confirmed. */
    data object Unconfirmed : NumberPrepareResult

    /** Preparing is not available. */
    data object NotAvailable : NumberPrepareResult
}

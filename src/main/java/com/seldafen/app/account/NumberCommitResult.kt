package com.seldafen.app.account

/** Classified outcome of committing a new account number. */
sealed interface NumberCommitResult {
    /**
     * Built only from a 200 reply whose changed flag is true.
     */
    data class Changed(val last4: String, val devices: Long, val subscriptions: Long) : NumberCommitResult
    /**
     * A structured 4xx refusal, or throttling reported by the client.
     */
    data class Refused(val failure: NumberChangeFailure) : NumberCommitResult

    /** A 404 reply that carries no structured refusal. */
    data object NotAvailable : NumberCommitResult

    /** Outcome not proven: transport failure or a reply that could not be classified. */
    data object Unconfirmed : NumberCommitResult
}

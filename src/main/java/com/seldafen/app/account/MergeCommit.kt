package com.seldafen.app.account

import com.seldafen.app.connect.ReasonCopy

/**
 * The outcome of committing an account merge:
 *  * [Done] ⇒ the merge succeeded.
 *  * [Refused] ⇒ the merge was refused, with the reason entry to show.
 *  * [Unconfirmed] ⇒ the outcome of the commit is not known.
 */
public sealed interface MergeCommit {
    /**
     * The last 4 digits and the new account number may each be null independently.
     */
    public data class Done(
        /** The into-account's last 4 digits, or null if absent. */
        val intoAccountLast4: String?,
        /** The new account number, if one was returned. */
        val newAccountNumber: String?,
        val shownOnce: Boolean,
        /** How many devices were moved. */
        val devicesMoved: Long,
        /** How many subscriptions were moved. */
        val subscriptionsMoved: Long,
    ) : MergeCommit
    public data class Refused(val entry: ReasonCopy.Entry) : MergeCommit
    /**
     * Unconfirmed carries no data: unlike Refused, it does not say the merge failed, only that its
     * outcome is unknown.
     */
    public data object Unconfirmed : MergeCommit
}

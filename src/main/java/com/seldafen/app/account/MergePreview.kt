package com.seldafen.app.account

import com.seldafen.app.connect.ReasonCopy

/**
 * The outcome of a merge dry run: either the counts that would move, or a
 * refusal with the reason entry to show.
 */
public sealed interface MergePreview {
    /**
     * A dry run has no unconfirmed case; it is always Ready or Refused.
     */
    public data class Ready(
        val devicesMoved: Long,
        val subscriptionsMoved: Long,
        /** The into-account's last 4 digits, or null if absent. */
        val intoAccountLast4: String?,
    ) : MergePreview
    public data class Refused(val entry: ReasonCopy.Entry) : MergePreview
}

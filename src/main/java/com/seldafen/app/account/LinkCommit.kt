package com.seldafen.app.account

import com.seldafen.app.connect.ReasonCopy
import com.seldafen.core.wire.ReasonCode

/**
 * Outcome of a link commit: done, refused with a reason, or unconfirmed.
 */
sealed interface LinkCommit {
    data class Done(
        val alreadyDone: Boolean,
        val accountLast4: String,
        val duplicateSubscription: Boolean,
        val releasedDevice: ReleasedDevice? = null,
    ) : LinkCommit

    /**
     * The code may be null.
     */
    data class Refused(val entry: ReasonCopy.Entry, val code: ReasonCode? = null) : LinkCommit

    /** The commit could not be confirmed, so it must not read as committed. */
    data object Unconfirmed : LinkCommit
}

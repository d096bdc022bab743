package com.seldafen.app.account

import com.seldafen.app.connect.ReasonCopy

sealed interface SignOutFlow {
    data object Idle : SignOutFlow
    data object SigningOut : SignOutFlow

    /** Signed out; [keepsPremium] tells whether premium stays with the account. */
    data class Done(val keepsPremium: Boolean) : SignOutFlow

    /**
     * Failed carries the entry to show. Unconfirmed carries none, so the two stay separate states.
     */
    data class Failed(val entry: ReasonCopy.Entry) : SignOutFlow

    /** Sign-out could not be confirmed. Distinct from [Failed]. */
    data object Unconfirmed : SignOutFlow
}

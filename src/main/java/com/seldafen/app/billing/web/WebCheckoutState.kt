package com.seldafen.app.billing.web

import com.seldafen.app.connect.ReasonCopy

/**
 * Sealed, so every exhaustive `when` on this state stops compiling when a new case is added.
 */
sealed interface WebCheckoutState {
    /** Nothing in flight. */
    data object Idle : WebCheckoutState

    /** The checkout is being opened. */
    data object Opening : WebCheckoutState

    /** The checkout page is open at [url]; [via] names how it was opened. */
    data class Paying(val url: String, val via: String) : WebCheckoutState

    data object Activating : WebCheckoutState

    data object Checking : WebCheckoutState

    /**
     * These objects carry no data, so two values of the same kind always compare equal.
     */
    data object Done : WebCheckoutState

    data object Expired : WebCheckoutState

    /** An account is needed before checkout. */
    data object NeedAccount : WebCheckoutState

    /** The checkout is to be continued on another device at [url]. */
    data class OtherDevice(val url: String) : WebCheckoutState

    /** The checkout failed; [entry] is the copy to show. */
    data class Failed(val entry: ReasonCopy.Entry) : WebCheckoutState

    /** The subscription is managed by a store; [manageUrl] is its management link, if any. */
    data class StoreManaged(val manageUrl: String?) : WebCheckoutState

    /** A checkout is already unfinished; [url] reopens it. */
    data class Unfinished(val url: String) : WebCheckoutState
}

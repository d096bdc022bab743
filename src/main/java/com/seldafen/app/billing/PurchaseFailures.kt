package com.seldafen.app.billing

import com.seldafen.app.R
import com.seldafen.app.l10n.L10n

/** Maps Play response codes to [PurchaseFailure] and the copy the UI shows. */
object PurchaseFailures {

    /**
     * Translate a Play billing response code into a [PurchaseFailure]. Codes we treat as "the store
     * isn't usable" collapse to [PurchaseFailure.StoreUnavailable]; any unrecognized code becomes
     * [PurchaseFailure.Unknown].
     */
    fun fromResponseCode(code: Int): PurchaseFailure = when (code) {
        // ITEM_ALREADY_OWNED
        7 -> PurchaseFailure.AlreadyOwned
        // NETWORK_ERROR
        12 -> PurchaseFailure.NetworkError
        // USER_CANCELED
        1 -> PurchaseFailure.Cancelled
        // SERVICE_DISCONNECTED, SERVICE_UNAVAILABLE, BILLING_UNAVAILABLE
        -1,
        2,
        3 -> PurchaseFailure.StoreUnavailable
        // ITEM_UNAVAILABLE, DEVELOPER_ERROR
        4,
        5 -> PurchaseFailure.DeveloperError
        else -> PurchaseFailure.Unknown(code)
    }

    /**
     * The localized copy for [failure] — no raw codes, no Play errors leaking through.
     */
    fun copy(failure: PurchaseFailure): String = when (failure) {
        // This when has no else branch, so adding a PurchaseFailure subtype will not compile until
        // it gets its own copy here.
        PurchaseFailure.Cancelled -> L10n.str(R.string.paywall_purchase_cancelled)
        PurchaseFailure.AlreadyOwned -> L10n.str(R.string.paywall_purchase_already_owned)
        // fromResponseCode never yields NotBindable, RailDisabled or AwaitingApproval, so these
        // strings appear only for failures built elsewhere.
        PurchaseFailure.NotBindable -> L10n.str(R.string.paywall_purchase_not_bindable)
        PurchaseFailure.RailDisabled -> L10n.str(R.string.paywall_purchase_rail_disabled)
        PurchaseFailure.DeveloperError -> L10n.str(R.string.paywall_purchase_developer_error)
        // Response codes -1, 2 and 3 all collapse to this case, so users see one message for all
        // three.
        PurchaseFailure.StoreUnavailable -> L10n.str(R.string.paywall_store_unavailable)
        PurchaseFailure.NetworkError -> L10n.str(R.string.paywall_purchase_network_error)
        PurchaseFailure.AwaitingApproval -> L10n.str(R.string.paywall_purchase_awaiting_approval)
        is PurchaseFailure.Unknown -> L10n.str(R.string.paywall_purchase_unknown)
    }
}

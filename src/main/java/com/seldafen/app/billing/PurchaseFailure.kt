package com.seldafen.app.billing

/**
 * Canonical, typed reason a purchase did not complete. Mapped from the Play Billing
 * response codes by [PurchaseFailures]; the UI shows the localized [PurchaseFailures.copy].
 */
sealed interface PurchaseFailure {
    /** User backed out of the Play purchase sheet. */
    data object Cancelled : PurchaseFailure

    /** The account already owns this subscription. */
    data object AlreadyOwned : PurchaseFailure

    /** This product is not bindable from the app. */
    data object NotBindable : PurchaseFailure

    /** The rail is disabled. */
    data object RailDisabled : PurchaseFailure

    /** Billing/network fault. */
    data object NetworkError : PurchaseFailure

    /** Developer error, such as an unavailable or misconfigured product. */
    data object DeveloperError : PurchaseFailure

    /** The Play billing service is unavailable on this device. */
    data object StoreUnavailable : PurchaseFailure

    /** A Play purchase is pending and awaiting approval. */
    data object AwaitingApproval : PurchaseFailure

    /** Any other Play response code; carries the raw code for diagnostics. */
    data class Unknown(val responseCode: Int) : PurchaseFailure
}

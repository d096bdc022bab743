package com.seldafen.app.billing

/**
 * Result of opening the store connection; the failure arm carries a
 * [PurchaseFailure].
 */
sealed interface ConnectResult {
    data object Connected : ConnectResult
    /**
     * An example is StoreUnavailable, returned when no billing client exists.
     */
    data class Failed(val failure: PurchaseFailure) : ConnectResult
}

package com.seldafen.app.billing

/** Outcome of launching a purchase sheet. */
sealed interface LaunchResult {
    /**
     * The sheet opened; the result arrives via purchase updates.
     */
    data object Launched : LaunchResult

    /**
     * Carries why the sheet did not open.
     */
    data class Failed(val failure: PurchaseFailure) : LaunchResult
}

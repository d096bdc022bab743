package com.seldafen.app.paywall

/**
 * Asks [PaywallViewModel] to check again.
 */
internal class CheckAgainAction(
    private val viewModel: PaywallViewModel,
) {
    suspend operator fun invoke() {
        // Forwards straight to the view model; its exceptions reach the caller.
        viewModel.checkAgain()
    }
}

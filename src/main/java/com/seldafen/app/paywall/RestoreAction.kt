package com.seldafen.app.paywall

/**
 * Restores purchases through [PaywallViewModel].
 */
internal class RestoreAction(
    private val viewModel: PaywallViewModel,
) {
    suspend operator fun invoke() {
        // Forwards straight to the view model; its exceptions reach the caller.
        viewModel.restore()
    }
}

package com.seldafen.app.paywall

/**
 * Restores purchases through [PaywallViewModel].
 */
internal class RestorePurchaseAction(
    private val viewModel: PaywallViewModel,
) {
    suspend operator fun invoke() {
        // Forwards straight to the view model; its exceptions reach the caller.
        viewModel.restore()
    }
}

/** An action offered by a [RestoreUi.Outcome]. */
enum class RestoreAction { DONE, TRY_AGAIN, SIGN_IN, CONTACT_SUPPORT }

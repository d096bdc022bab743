/*
 * A no-argument callback that asks the view model to restore purchases.
 */
package com.seldafen.app.account

/**
 * The restore-purchases action.
 */
private class RestorePurchasesAction(private val viewModel: AccountViewModel) : () -> Unit {
  override fun invoke() {
    viewModel.restorePurchases()
  }
}

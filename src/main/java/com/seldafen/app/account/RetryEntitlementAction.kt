/*
 * Callback that forwards each invocation to the view model's entitlement retry.
 */
package com.seldafen.app.account

/**
 * The snapshot retry action.
 */
private class RetryEntitlementAction(private val viewModel: AccountViewModel) : () -> Unit {
  override fun invoke() { viewModel.retryEntitlement() }
}

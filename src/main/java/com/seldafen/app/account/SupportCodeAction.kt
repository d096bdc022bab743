/*
 * Callback that calls the support code controller's get on each invocation.
 */
package com.seldafen.app.account

private class SupportCodeAction(private val controller: SupportCodeController) : () -> Unit {
  override fun invoke() {
    controller.get()
  }
}

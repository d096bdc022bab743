/*
 * Wraps stopping diagnostics sharing as a no-argument screen callback.
 */
package com.seldafen.app.assistant

internal class AskScreenStopSharingDiag(private val viewModel: AskViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.stopSharingDiag()
    }
}

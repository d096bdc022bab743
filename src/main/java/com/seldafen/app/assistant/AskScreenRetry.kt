/*
 * Wraps the view model's retry as a no-argument screen callback.
 */
package com.seldafen.app.assistant

internal class AskScreenRetry(private val viewModel: AskViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.retry()
    }
}

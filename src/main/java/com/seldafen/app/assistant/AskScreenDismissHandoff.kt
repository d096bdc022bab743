/*
 * Wraps the view model's handoff dismissal as a no-argument screen callback.
 */
package com.seldafen.app.assistant

internal class AskScreenDismissHandoff(private val viewModel: AskViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.dismissHandoff()
    }
}

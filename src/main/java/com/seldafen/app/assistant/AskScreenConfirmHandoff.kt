/*
 * Wraps the view model's handoff confirmation as a no-argument screen callback.
 */
package com.seldafen.app.assistant

internal class AskScreenConfirmHandoff(private val viewModel: AskViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.confirmHandoff()
    }
}

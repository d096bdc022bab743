/*
 * Wraps starting a new conversation as a no-argument screen callback.
 */
package com.seldafen.app.assistant

internal class AskScreenNewConversation(private val viewModel: AskViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.newConversation()
    }
}

/*
 * Forwards each collected Unit emission to the view-model's resetConversation, clearing its
 * conversation state.
 */
package com.seldafen.app.assistant

import kotlinx.coroutines.flow.FlowCollector

private class ConversationResetCollector(
    private val viewModel : AskViewModel,
) : FlowCollector<Unit>
{
    override suspend fun emit(value : Unit) {
        viewModel.resetConversation()
    }
}

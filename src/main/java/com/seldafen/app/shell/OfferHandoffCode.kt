/*
 * Passes a handoff code to the assistant view model and does nothing when the code is null.
 */
package com.seldafen.app.shell

import com.seldafen.app.assistant.AskViewModel

private suspend fun offerHandoffCode(
    handoffCode: String?,
    viewModel: AskViewModel,
) {
    if (handoffCode != null) viewModel.offerHandoff(handoffCode)
}

package com.seldafen.app.tv

import com.seldafen.app.diag.DiagnosticViewModel

/**
 * Toggles the extra error detail on the diagnostic screen.
 */
internal class ToggleShowExtraDetailAction(private val viewModel: DiagnosticViewModel) : () -> Unit {
    /**
     * Every call goes to onToggleShowExtraDetail, and the class keeps no state, so repeated calls
     * all reach it.
     */
    override fun invoke() = viewModel.onToggleShowExtraDetail()
}

package com.seldafen.app.tv

import com.seldafen.app.diag.DiagnosticViewModel

/**
 * Arms the detail window via the view model.
 */
internal class ArmDetailWindowAction(private val viewModel: DiagnosticViewModel) : () -> Unit {
    /**
     * Every call goes straight to onArmDetailWindow, and the class keeps no state of its own.
     */
    override fun invoke() = viewModel.onArmDetailWindow()
}

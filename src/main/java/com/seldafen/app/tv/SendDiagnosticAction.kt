/*
 * Wraps the view model's send handler as a reusable no-argument callback.
 */
package com.seldafen.app.tv

import com.seldafen.app.diag.DiagnosticViewModel

/** Sends the diagnostic report. */
internal class SendDiagnosticAction(private val viewModel: DiagnosticViewModel) : () -> Unit {
    override fun invoke() = viewModel.onSend()
}

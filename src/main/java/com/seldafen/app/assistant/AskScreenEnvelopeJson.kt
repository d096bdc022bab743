/*
 * Exposes the view model's suspending envelope JSON builder as a suspend function value.
 */
package com.seldafen.app.assistant

internal class AskScreenEnvelopeJson(private val viewModel: AskViewModel) : suspend () -> String {
    override suspend operator fun invoke(): String {
        return viewModel.envelopeJson()
    }
}

/*
 * Callback asking the settings view model to clear its reconnect outcome.
 */
package com.seldafen.app.settings

internal class SettingsRootClearReconnectOutcome(
    private val viewModel: SettingsViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.clearReconnectOutcome()
}

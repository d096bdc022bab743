/*
 * Callback passing a reconnect tap to the settings view model.
 */
package com.seldafen.app.settings

internal class SettingsRootReconnect(
    private val viewModel: SettingsViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.onReconnectTap()
}

/*
 * Callback forwarding the kill-switch toggle to the settings view model.
 */
package com.seldafen.app.settings

internal class SettingsRootKillSwitch(
    private val viewModel: SettingsViewModel,
) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) = viewModel.setKillSwitch(v)
}

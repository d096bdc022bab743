/*
 * Callback forwarding the auto-switch toggle to the settings view model.
 */
package com.seldafen.app.settings

internal class SettingsRootAutoSwitch(
    private val viewModel: SettingsViewModel,
) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) = viewModel.setAutoSwitch(v)
}

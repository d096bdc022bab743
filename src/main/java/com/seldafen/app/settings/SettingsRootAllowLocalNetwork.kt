/*
 * Callback forwarding the local-network toggle to the settings view model.
 */
package com.seldafen.app.settings

internal class SettingsRootAllowLocalNetwork(
    private val viewModel: SettingsViewModel,
) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) = viewModel.setAllowLocalNetwork(v)
}

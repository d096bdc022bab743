/*
 * Callback forwarding the network-aware toggle to the settings view model.
 */
package com.seldafen.app.settings

internal class SettingsRootNetworkAware(
    private val viewModel: SettingsViewModel,
) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) = viewModel.setNetworkAware(v)
}

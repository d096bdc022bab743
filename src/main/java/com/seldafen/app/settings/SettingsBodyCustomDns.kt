/*
 * Forwards an edited custom DNS server list to the settings view model.
 */
package com.seldafen.app.settings

internal class SettingsBodyCustomDns(
    private val viewModel: SettingsViewModel,
) : (List<String>) -> Unit {
    override fun invoke(v: List<String>) = viewModel.setCustomDns(v)
}

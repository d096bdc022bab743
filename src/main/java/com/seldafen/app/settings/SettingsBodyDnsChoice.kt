/*
 * Forwards the selected DNS choice to the settings view model as a callback.
 */
package com.seldafen.app.settings

import com.seldafen.core.wire.DNSChoice

internal class SettingsBodyDnsChoice(
    private val viewModel: SettingsViewModel,
) : (DNSChoice) -> Unit {
    override fun invoke(v: DNSChoice) = viewModel.setDnsChoice(v)
}

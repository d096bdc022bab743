/*
 * Callback asking the settings view model to retry saving settings.
 */
package com.seldafen.app.settings

internal class SettingsRootRetrySave(
    private val viewModel: SettingsViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.retrySave()
}

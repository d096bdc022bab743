/*
 * Callback asking the settings view model to dismiss the lockdown banner.
 */
package com.seldafen.app.settings

internal class SettingsRootDismissLockdownBanner(
    private val viewModel: SettingsViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.dismissLockdownBanner()
}

/*
 * Callback forwarding the capture-session toggle to the settings view model.
 */
package com.seldafen.app.settings

internal class SettingsRootCaptureSession(
    private val viewModel: SettingsViewModel,
) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) = viewModel.setCaptureSession(v)
}

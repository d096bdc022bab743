/*
 * Ties a Compose dispose hook to the view model, so every dispose calls resetRemove.
 */
package com.seldafen.app.devices

import androidx.compose.runtime.DisposableEffectResult

/**
 * The `DisposableEffectResult` handle used by `OtherDeviceDetail`'s `DisposableEffect`:
 * on dispose it resets the view model's removal state.
 */
internal class ResetRemoveDisposable(
    private val viewModel: DevicesViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.resetRemove()
    }
}

/*
 * Disposal result for a Compose effect that clears the view model's switch-refused notice on
 * leaving composition.
 */
package com.seldafen.app.connect

import androidx.compose.runtime.DisposableEffectResult

internal class SwitchRefusedNoticeDisposable(
    private val viewModel: ConnectViewModel
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.clearSwitchRefusedNotice()
    }
}

package com.seldafen.app.paywall

import androidx.compose.ui.focus.FocusRequester

/**
 * Moves focus onto the paywall's Done button.
 */
internal class RequestDoneFocus(
    private val doneFocus: FocusRequester,
) {
    suspend operator fun invoke() {
        // Declared suspend for coroutine callers; requestFocus itself does not suspend.
        doneFocus.requestFocus()
    }
}

package com.seldafen.app.paywall

import androidx.compose.ui.focus.FocusRequester

/**
 * Moves focus onto the focal rung card.
 */
internal class RequestFocalFocus(
    private val focalFocusRequester: FocusRequester,
) {
    suspend operator fun invoke() {
        // Has effect only on the card whose rung equals focalTarget.
        focalFocusRequester.requestFocus()
    }
}

package com.seldafen.app.paywall

import kotlinx.coroutines.delay

/**
 * Waits 2.5 seconds, then dismisses the paywall.
 */
internal class DismissAfterDelay(
    private val onDismiss: () -> Unit,
) {
    suspend operator fun invoke() {
        // Cancelling the calling coroutine during this delay skips onDismiss entirely.
        delay(2500L)
        onDismiss()
    }
}

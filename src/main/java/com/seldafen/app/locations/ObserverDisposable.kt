/*
 * Serves as a DisposableEffect result that detaches a lifecycle observer from its owner when the
 * effect leaves composition.
 */
package com.seldafen.app.locations

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Removes an observer from a [LifecycleOwner] on dispose. */
class ObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Removing this exact observer instance ends its lifecycle event callbacks.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}

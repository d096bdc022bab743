package com.seldafen.app.tv

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Detaches the shell's lifecycle observer when the host leaves composition. */
private class ShellObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Must remove the same observer instance that was added to this owner's lifecycle.
     */
    override fun dispose() = owner.lifecycle.removeObserver(observer)
}

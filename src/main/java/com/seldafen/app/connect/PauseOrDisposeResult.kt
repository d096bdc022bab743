/*
 * Gives a resume-pause lifecycle effect the object it runs when the owner pauses or the effect
 * leaves composition.
 */
package com.seldafen.app.connect

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

internal class PauseOrDisposeResult(
    private val scope: LifecycleResumePauseEffectScope
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        // This cast throws ClassCastException if the effect scope is not also a LifecycleOwner.
        val owner = scope as LifecycleOwner
    }
}

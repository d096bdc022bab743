/*
 * Lifecycle result object the Settings resume effect returns; its callback runs when the screen
 * pauses or leaves composition.
 */
package com.seldafen.app.settings

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

internal class SettingsScreenPauseOrDispose(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        // Nothing to release on pause or dispose.
    }
}

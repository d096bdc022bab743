/*
 * Serves as the result of a resume effect, so pausing or leaving composition runs no cleanup step.
 */
package com.seldafen.app.assistant

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

// Empty onPauseOrDispose effect.
class AskScreenPauseOrDisposeEffect(private val scope: LifecycleResumePauseEffectScope) :
    LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
    }
}

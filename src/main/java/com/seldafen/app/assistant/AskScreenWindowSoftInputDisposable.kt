/*
 * Returned from a DisposableEffect to put back the soft-input mode saved before the screen changed
 * it.
 */
package com.seldafen.app.assistant

import android.view.Window
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult

// Restore the window soft-input mode on dispose.
class AskScreenWindowSoftInputDisposable(private val window: Window?, private val previous: Int?) :
    DisposableEffectResult {
    override fun dispose() {
        // Does nothing when either the window or the saved mode is null.
        if (window != null && previous != null) {
            // A copy is assigned back because editing window.attributes in place does not apply it
            // to the window.
            window.attributes = WindowManager.LayoutParams().apply {
                copyFrom(window.attributes)
                softInputMode = previous
            }
        }
    }
}

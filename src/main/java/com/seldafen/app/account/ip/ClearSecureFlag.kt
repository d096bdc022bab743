/*
 * On dispose, clears FLAG_SECURE from the activity's window, doing nothing when the activity or
 * its window is null.
 */
package com.seldafen.app.account.ip

import android.app.Activity
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult

internal class ClearSecureFlag(private val activity: Activity?) : DisposableEffectResult {
    override fun dispose() {
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}

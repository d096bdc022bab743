package com.seldafen.app.settings

import android.app.Activity
import android.content.Context

import androidx.compose.runtime.DisposableEffectResult

/**
 * A context that is not an Activity counts as a real leave, not a configuration change.
 */
internal class SettingsScreenDispose(
    private val viewModel: SettingsViewModel,
    private val context: Context,
) : DisposableEffectResult {
    override fun dispose() {
        // Apply pending split-tunnel edits when Settings is left, telling
        // the view model whether this is only a configuration change.
        viewModel.applySplitTunnelOnLeave((context as? Activity)?.isChangingConfigurations == true)
    }
}

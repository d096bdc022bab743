/*
 * Callback forwarding a chosen hop setting value to the settings view model.
 */
package com.seldafen.app.settings

import com.seldafen.core.wire.HopSetting

internal class SettingsRootHopSetting(
    private val viewModel: SettingsViewModel,
) : (HopSetting) -> Unit {
    override fun invoke(v: HopSetting) = viewModel.setHopSetting(v)
}

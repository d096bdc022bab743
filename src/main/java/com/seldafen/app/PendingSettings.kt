package com.seldafen.app

import com.seldafen.app.registry.SettingsRegistry
import com.seldafen.core.wire.HopSetting
import com.seldafen.core.wire.TunnelSettings

/**
 * Pending settings — [settings] diffed against [applied] via
 * [SettingsRegistry.pending], none when nothing is applied — paired with the
 * hop setting of [settings].
 */
internal suspend fun pendingSettings(
    settings: TunnelSettings,
    applied: TunnelSettings?,
): Pair<List<TunnelSettings.PendingChange>, HopSetting> =
    (applied?.let { SettingsRegistry.pending(settings, it) } ?: emptyList()) to
        settings.hopSetting

package com.seldafen.app

import com.seldafen.core.wire.HopSetting
import com.seldafen.core.wire.TunnelSettings

/**
 * Replaces only pendingReconnect and hopSetting; every other field of inputs is kept.
 */
internal suspend fun pendingTunnelInputs(
    inputs: AppGraph.TunnelInputs,
    pair: Pair<List<TunnelSettings.PendingChange>, HopSetting>,
): AppGraph.TunnelInputs =
    inputs.copy(pendingReconnect = pair.first, hopSetting = pair.second)

/*
 * Exposes an upstream of optional switches as presence flags, one Boolean per upstream emission.
 */
package com.seldafen.app

import com.seldafen.app.locations.LocationSwitch

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits whether a location switch is present. */
class SwitchPresenceFlow(
    private val upstream: Flow<LocationSwitch.Switch?>,
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Every collect starts its own upstream collection.
        upstream.collect(SwitchPresenceCollector(collector))
    }
}

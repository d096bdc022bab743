/*
 * Reduces each incoming switch to whether it is present: any non-null switch emits true, null
 * emits false.
 */
package com.seldafen.app

import com.seldafen.app.locations.LocationSwitch

import kotlinx.coroutines.flow.FlowCollector

class SwitchPresenceCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<LocationSwitch.Switch?> {

    override suspend fun emit(value: LocationSwitch.Switch?) {
        collector.emit(value != null)
    }
}

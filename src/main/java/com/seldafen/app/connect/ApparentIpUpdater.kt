/*
 * Keeps the view model's apparent-IP value in step with connection state, resetting it to Idle
 * whenever the state is anything but Connected.
 */
package com.seldafen.app.connect

import com.seldafen.core.wire.ConnectionState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class ApparentIpUpdater(
    private val model: ConnectViewModel,
) : FlowCollector<ConnectionState> {
    override suspend fun emit(value: ConnectionState) {
        if (value != ConnectionState.Connected) {
            model.apparentIp.value = ApparentIpResult.Idle
            return
        }
        model.apparentIp.value = ApparentIpResult.Loading
        delay(500) // settle delay before probing
        // Probes with the selected location's id, or with null when no location is selected, and
        // stores whatever result comes back.
        model.apparentIp.value = model.fetchApparentIp(
            model.graph.snapshot.value.selectedLocation?.id,
        )
    }
}

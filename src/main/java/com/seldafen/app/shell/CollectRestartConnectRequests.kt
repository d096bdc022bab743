/*
 * Collects the view model's restart-connect flow and hands each emitted location to a collector
 * that asks the gate to run a connect action. It suspends until the flow completes or the caller
 * is cancelled.
 */
package com.seldafen.app.shell

import com.seldafen.app.AppGraph
import com.seldafen.app.connect.ConnectGateHandle
import com.seldafen.app.locations.LocationsViewModel

internal suspend fun collectRestartConnectRequests(
    viewModel: LocationsViewModel,
    gate: ConnectGateHandle,
    graph: AppGraph,
) {
    viewModel.restartConnectRequests.collect(RestartConnectCollector(gate, graph))
}

package com.seldafen.app.shell

import com.seldafen.app.AppGraph
import com.seldafen.app.connect.ConnectGateHandle
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each emitted location becomes its own gated connect request, so repeated emissions request
 * repeatedly.
 */
internal class RestartConnectCollector(
    private val gate: ConnectGateHandle,
    private val graph: AppGraph,
) : FlowCollector<SelectedLocation> {
    // The connect action runs only once the gate lets the request through.
    override suspend fun emit(value: SelectedLocation) {
        gate.request { graph.router.perform(Action.Connect(value)) }
    }
}

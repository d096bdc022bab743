package com.seldafen.app.tv

import com.seldafen.app.AppGraph
import com.seldafen.app.connect.ConnectGateHandle
import com.seldafen.app.shell.Action
import com.seldafen.app.shell.SelectedLocation

import kotlinx.coroutines.flow.FlowCollector

/**
 * Hands each picked location to the router as a connect, behind the connect gate.
 */
private class LocationSelectionCollector(
    private val gate: ConnectGateHandle,
    private val graph: AppGraph,
) : FlowCollector<SelectedLocation> {
    /**
     * Each emitted location goes to gate.request, not straight to the router, so the connect runs
     * only if the gate runs the block.
     */
    override suspend fun emit(value: SelectedLocation) =
        gate.request { graph.router.perform(Action.Connect(value)) }
}

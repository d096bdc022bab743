package com.seldafen.app.tv

import com.seldafen.app.AppGraph
import com.seldafen.app.connect.ConnectGateHandle
import com.seldafen.app.shell.Action
import com.seldafen.app.shell.SelectedLocation

/** Try again: connects to the selected location through the gate when connecting is allowed. */
private class TryAgainConnect(
    private val graph: AppGraph,
    private val selected: SelectedLocation,
    private val gate: ConnectGateHandle,
) {
    suspend operator fun invoke() {
        // When mayConnect is false nothing happens; otherwise the connect is handed to the gate,
        // not performed directly.
        if (graph.mayConnect(selected)) gate.request { graph.router.perform(Action.Connect(selected)) }
    }
}

/** Try again for the picked [selected] location; see [TryAgainConnect]. */
internal suspend fun retryConnection(graph: AppGraph, selected: SelectedLocation, gate: ConnectGateHandle) =
    TryAgainConnect(graph, selected, gate)()

package com.seldafen.app.tv

import com.seldafen.app.AppGraph
import com.seldafen.app.connect.ConnectGateHandle
import com.seldafen.app.shell.Action

/**
 * Re-resolves the location before connecting. Null = still unavailable, so nothing
 * is connected.
 */
private class TryAgainResolve(
    private val graph: AppGraph,
    private val gate: ConnectGateHandle,
) {
    suspend operator fun invoke() {
        val fresh = graph.retryLocationResolution() ?: return
        // mayConnect is checked against the freshly resolved location, not the old selection,
        // before the gate.
        if (graph.mayConnect(fresh)) gate.request { graph.router.perform(Action.Connect(fresh)) }
    }
}

/** Try again with no location picked; see [TryAgainResolve]. */
internal suspend fun retryWithoutLocation(graph: AppGraph, gate: ConnectGateHandle) = TryAgainResolve(graph, gate)()

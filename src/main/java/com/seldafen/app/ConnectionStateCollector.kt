package com.seldafen.app

import com.seldafen.core.wire.ConnectionState

import kotlinx.coroutines.flow.FlowCollector

/**
 * Connection state collector: each time the connection has just come up,
 * refreshes the entitlement verdict with `force = true`, then remembers
 * the state for the next comparison.
 */
internal class ConnectionStateCollector(private val graph: AppGraph) : FlowCollector<ConnectionState> {
    private var previousConnection: ConnectionState? = null

    override suspend fun emit(state: ConnectionState) {
        // The comparison must use the previous state, so it runs before the overwrite below.
        if (justConnected(previousConnection, state)) {
            graph.entitlementStore.refresh(true)
        }
        // Stored on every emission, not only on connect, so each transition is judged against the
        // latest state.
        previousConnection = state
    }
}

/**
 * True when the connection has just come up: [previous] was a known state that was not up, and
 * [current] is up. With no previous state nothing has "just" happened.
 */
internal fun justConnected(previous: ConnectionState?, current: ConnectionState): Boolean =
    previous != null && !previous.isUp && current.isUp

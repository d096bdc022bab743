package com.seldafen.app

import com.seldafen.core.wire.ConnectionState

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

/**
 * Connection state collector: each time the connection has just come up,
 * refreshes the entitlement verdict with `force = true`, then remembers
 * the state for the next comparison.
 */
internal class ConnectionStateCollector(private val previousConnection: Ref.ObjectRef<ConnectionState>, private val graph: AppGraph) : FlowCollector<ConnectionState> {
    override suspend fun emit(state: ConnectionState) {
        // The comparison must use the previous state, so it runs before the overwrite below.
        if (justConnected(previousConnection.element, state)) {
            graph.entitlementStore.refresh(true)
        }
        // Stored on every emission, not only on connect, so each transition is judged against the
        // latest state.
        previousConnection.element = state
    }
}

/**
 * True when the connection has just come up: [previous] was a known state that was not up, and
 * [current] is up. With no previous state nothing has "just" happened.
 */
internal fun justConnected(previous: ConnectionState?, current: ConnectionState): Boolean =
    previous != null && !previous.isUp && current.isUp

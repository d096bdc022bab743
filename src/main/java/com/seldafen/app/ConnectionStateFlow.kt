/*
 * Turns app snapshots into connection states by wrapping each downstream collector before
 * collecting upstream.
 */
package com.seldafen.app

import com.seldafen.app.shell.AppSnapshot
import com.seldafen.core.wire.ConnectionState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each upstream [AppSnapshot] to its [ConnectionState].
 */
internal class ConnectionStateFlow(
    private val upstream: Flow<AppSnapshot>,
) : Flow<ConnectionState> {
    override suspend fun collect(collector: FlowCollector<ConnectionState>) {
        // Each collect starts its own upstream collection, and collectors share no state.
        upstream.collect(ConnectionStateSnapshotCollector(collector))
    }
}

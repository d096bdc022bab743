/*
 * Adapts a connection-state collector to take app snapshots, forwarding each snapshot's connection
 * value once, with no filtering of repeats.
 */
package com.seldafen.app.connect

import com.seldafen.app.shell.AppSnapshot
import com.seldafen.core.wire.ConnectionState
import kotlinx.coroutines.flow.FlowCollector

internal class ConnectionStateCollector(
    private val collector: FlowCollector<ConnectionState>,
) : FlowCollector<AppSnapshot> {
    override suspend fun emit(value: AppSnapshot) {
        collector.emit(value.connection)
    }
}

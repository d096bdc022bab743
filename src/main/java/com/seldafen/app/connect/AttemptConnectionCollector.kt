/*
 * Adapts a collector of connection states to accept snapshots, forwarding each snapshot's
 * connection field to the wrapped collector.
 */
package com.seldafen.app.connect

import com.seldafen.app.shell.AppSnapshot
import com.seldafen.core.wire.ConnectionState
import kotlinx.coroutines.flow.FlowCollector

internal class AttemptConnectionCollector(
    private val collector: FlowCollector<ConnectionState>,
) : FlowCollector<AppSnapshot> {
    override suspend fun emit(value: AppSnapshot) {
        collector.emit(value.connection)
    }
}

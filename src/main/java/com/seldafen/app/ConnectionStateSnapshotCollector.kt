/*
 * Adapter used by ConnectionStateFlow that passes each received snapshot on as its connection
 * field, one emit per snapshot.
 */
package com.seldafen.app

import com.seldafen.app.shell.AppSnapshot
import com.seldafen.core.wire.ConnectionState

import kotlinx.coroutines.flow.FlowCollector

internal class ConnectionStateSnapshotCollector(
    private val collector: FlowCollector<ConnectionState>,
) : FlowCollector<AppSnapshot> {
    override suspend fun emit(value: AppSnapshot) {
        collector.emit(value.connection)
    }
}

/*
 * Adapts a boolean collector to take app snapshots, emitting true for each snapshot whose
 * connection is Connected and false for every other one, with no filtering of repeats.
 */
package com.seldafen.app.connect

import com.seldafen.app.shell.AppSnapshot
import com.seldafen.core.wire.ConnectionState
import kotlinx.coroutines.flow.FlowCollector

internal class ConnectedFlagCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<AppSnapshot> {
    override suspend fun emit(value: AppSnapshot) {
        collector.emit(value.connection == ConnectionState.Connected)
    }
}

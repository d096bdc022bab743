/*
 * Feeds each connection state into the view model's guess, replacing it atomically with
 * ConnectOptimism's reconciliation of the previous guess and that state.
 */
package com.seldafen.app.connect

import com.seldafen.app.shell.ConnectOptimism
import com.seldafen.core.wire.ConnectionState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class GuessCollector(
    private val model: ConnectViewModel,
) : FlowCollector<ConnectionState> {
    override suspend fun emit(value: ConnectionState) {
        model.guess.update { guess -> ConnectOptimism.reconcile(guess, value) }
    }
}

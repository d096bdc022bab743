/*
 * Ends a user-started connection attempt once the connection settles: Failed clears the flag and
 * routes its code, Connected or Idle only clear it, and any other state leaves it running.
 */
package com.seldafen.app.connect

import com.seldafen.core.wire.ConnectionState
import kotlinx.coroutines.flow.FlowCollector

internal class AttemptCollector(
    private val model: ConnectViewModel,
) : FlowCollector<ConnectionState> {
    override suspend fun emit(value: ConnectionState) {
        // Ignored while no attempt is in flight or while a location switch is pending.
        if (!model.userAttemptInFlight || model.graph.pendingSwitch.value != null) return
        when (value) {
            is ConnectionState.Failed -> {
                model.userAttemptInFlight = false
                model.moneyCodeRouter.route(value.code)
            }
            ConnectionState.Connected, ConnectionState.Idle ->
                model.userAttemptInFlight = false
            else -> Unit
        }
    }
}

/*
 * Advances a pending location switch by one step for each emitted triple of snapshot, selected id
 * and refusal, passing an observation to SwitchCall.advance and storing the updated switch back in
 * the graph. A Refused outcome restores the previous location and shows a notice unless the
 * money-code router handles the code; a Failed outcome only routes its code.
 */
package com.seldafen.app.connect

import com.seldafen.app.locations.LocationSwitch
import com.seldafen.app.locations.SwitchCall
import com.seldafen.app.shell.AppSnapshot
import com.seldafen.core.state.TunnelHostStatus
import com.seldafen.core.wire.ConnectionState
import com.seldafen.core.wire.ReasonCode
import kotlinx.coroutines.flow.FlowCollector

internal class SwitchOutcomeCollector(
    private val model: ConnectViewModel,
) : FlowCollector<Triple<AppSnapshot, String?, ReasonCode?>> {
    override suspend fun emit(value: Triple<AppSnapshot, String?, ReasonCode?>) {
        val (snapshot, selectedId, refusal) = value
        // Advance the pending switch by one step.
        val current = model.graph.pendingSwitch.value ?: return
        // Clears the stored refusal once it is seen, but this step's observation still carries the
        // refusal value.
        if (refusal != null) model.graph.consumeSwitchRefused()
        // The timestamp is in whole seconds. The idle flag is true only when the connection is
        // Idle and the host status is DISCONNECTED.
        val (updated, outcome) = SwitchCall.advance(
            current,
            LocationSwitch.Observation(
                snapshot.connection.kind,
                snapshot.connection.reason,
                selectedId,
                null,
                System.currentTimeMillis() / 1000,
                snapshot.connection == ConnectionState.Idle &&
                    snapshot.status == TunnelHostStatus.DISCONNECTED,
                refusal,
            ),
        )
        model.graph.updatePendingSwitch(updated)
        when (outcome) {
            is LocationSwitch.SwitchOutcome.Pending -> Unit
            is LocationSwitch.SwitchOutcome.Landed -> Unit
            is LocationSwitch.SwitchOutcome.Refused -> {
                model.graph.setSelectedLocation(current.from)
                val reason = outcome.code
                // A null code counts as unhandled, so the switch-refused notice is shown.
                val money = reason?.let(model.moneyCodeRouter::route) ?: false
                model.graph.setSwitchRefusedNotice(
                    if (money) {
                        null
                    } else {
                        ConnectPresenter.switchRefusedNotice(
                            current.from.displayName,
                            current.to.displayName,
                        )
                    },
                )
            }
            is LocationSwitch.SwitchOutcome.Failed ->
                outcome.code?.let(model.moneyCodeRouter::route)
            // Timeout: no money UI.
            LocationSwitch.SwitchOutcome.TimedOut -> Unit
            LocationSwitch.SwitchOutcome.Cancelled -> Unit
        }
    }
}

package com.seldafen.app.shell

import android.content.Context

import com.seldafen.tunnel.service.TunnelRuntime

/** Dispatches the user's [Action]s into the tunnel host. */
class IntentRouter(
    private val appContext: Context,
    private val graph: SnapshotSource,
) : ActionDispatcher {
    /**
     * Applied marks a change finished inside the snapshot source. Started marks work handed to
     * TunnelRuntime, returned as soon as the calls are made.
     */
    override fun perform(action: Action): Outcome =
        when (action) {
            is Action.Connect -> {
                // Record the user's intent before the tunnel comes up.
                graph.setSelectedLocation(action.location)
                TunnelRuntime.connect(appContext, action.location.id)
                Outcome.Started
            }
            Action.Disconnect -> {
                TunnelRuntime.disconnect(appContext)
                Outcome.Started
            }
            is Action.SelectLocation -> {
                graph.setSelectedLocation(action.location)
                Outcome.Applied
            }
            Action.ClearLocation -> {
                graph.clearSelectedLocation()
                Outcome.Applied
            }
            Action.RepairNow -> {
                TunnelRuntime.repairNow(appContext)
                Outcome.Started
            }
            // "Hard restart": full teardown then a fresh connect to the selected location;
            // refused while nothing is selected.
            Action.HardRestart -> {
                // HardRestart carries no location, so it reuses whatever is currently selected.
                val endpoint = graph.selectedLocationValue()
                if (endpoint == null) {
                    Outcome.Refused("no location selected")
                } else {
                    // Teardown is requested before the fresh connect, in that order, so the
                    // connect follows the stop.
                    TunnelRuntime.disconnect(appContext)
                    TunnelRuntime.connect(appContext, endpoint.id)
                    Outcome.Started
                }
            }
        }
}

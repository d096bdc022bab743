package com.seldafen.tunnel.identity

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

/** Maps each preferences snapshot to the route-hints-off flag, defaulting to false. */
internal class RouteHintsOffMapCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key reads as false, so the opt-out applies only once explicitly set.
        collector.emit(value[TunnelIdentity.ROUTE_HINTS_OFF_KEY] ?: false)
    }
}

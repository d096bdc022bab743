/*
 * Turns a preferences flow into a Boolean flow, emitting the route-hints-off flag (false when
 * unset) for each snapshot.
 */
package com.seldafen.tunnel.identity

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class RouteHintsOffFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call starts its own upstream collection; nothing is cached or shared
        // between collectors.
        upstream.collect(RouteHintsOffMapCollector(collector))
    }
}

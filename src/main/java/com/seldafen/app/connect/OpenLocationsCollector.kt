/*
 * Turns each Unit the flow emits into one call of the open-locations callback.
 */
package com.seldafen.app.connect

import kotlinx.coroutines.flow.FlowCollector

internal class OpenLocationsCollector(private val onOpenLocations: () -> Unit) :
    FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        onOpenLocations()
    }
}

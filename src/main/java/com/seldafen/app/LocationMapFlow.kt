package com.seldafen.app

import com.seldafen.app.shell.SelectedLocation

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each location id to a [SelectedLocation] carrying its city name; a null
 * id maps to null.
 */
class LocationMapFlow(
    private val upstream: Flow<String?>,
    private val graph: AppGraph,
) : Flow<SelectedLocation?> {

    /**
     * Each collection starts a fresh upstream collection, mapping ids in order with one emission
     * per id.
     */
    override suspend fun collect(collector: FlowCollector<SelectedLocation?>) {
        upstream.collect(LocationMapCollector(collector, graph))
    }
}

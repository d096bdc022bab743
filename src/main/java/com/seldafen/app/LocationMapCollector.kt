/*
 * Wraps each incoming id with its graph.cityName as a SelectedLocation and emits it downstream.
 */
package com.seldafen.app

import com.seldafen.app.shell.SelectedLocation

import kotlinx.coroutines.flow.FlowCollector

class LocationMapCollector(
    private val collector: FlowCollector<SelectedLocation?>,
    private val graph: AppGraph,
) : FlowCollector<String?> {

    override suspend fun emit(value: String?) {
        // Null ids emit null, skipping the lookup.
        collector.emit(value?.let { id -> SelectedLocation(id, graph.cityName(id)) })
    }
}

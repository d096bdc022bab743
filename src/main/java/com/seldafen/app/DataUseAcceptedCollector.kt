package com.seldafen.app

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector that copies each emitted flag into [AppGraph.dataUseAccepted].
 */
internal class DataUseAcceptedCollector(private val graph: AppGraph) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Overwritten on every emission, so the last value collected wins.
        graph.dataUseAccepted.value = value
    }
}

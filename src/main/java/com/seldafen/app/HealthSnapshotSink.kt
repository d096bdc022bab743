package com.seldafen.app

import com.seldafen.app.diag.HealthHistoryStore
import com.seldafen.core.state.HealthSnapshot

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow sink that records each health snapshot in [HealthHistoryStore]
 * on the IO dispatcher.
 */
internal object HealthSnapshotSink : FlowCollector<HealthSnapshot> {
    override suspend fun emit(snapshot: HealthSnapshot) {
        // Recording runs on IO, and emit suspends until it returns, so snapshots are recorded one
        // at a time in order.
        withContext(Dispatchers.IO) { HealthHistoryStore.record(snapshot) }
    }
}

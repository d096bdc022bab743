/*
 * Builds an Ask diagnostic snapshot, which may be null, from the app context and the graph's
 * latest snapshot.
 */
package com.seldafen.app

import com.seldafen.app.assistant.AskDiag
import com.seldafen.app.assistant.AskDiagSnapshot

internal class AskDiagSnapshotProvider(
    private val graph: AppGraph,
) {
    suspend fun load(): AskDiagSnapshot? = AskDiag.of(graph.appContext, graph.snapshot.value)
}

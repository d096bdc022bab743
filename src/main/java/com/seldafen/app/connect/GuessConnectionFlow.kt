/*
 * Presents a snapshot flow as a flow of connection states, so each upstream snapshot reaches the
 * downstream collector as its connection value, repeats unfiltered.
 */
package com.seldafen.app.connect

import com.seldafen.app.shell.AppSnapshot
import com.seldafen.core.wire.ConnectionState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class GuessConnectionFlow(
    private val upstream: Flow<AppSnapshot>,
) : Flow<ConnectionState> {
    override suspend fun collect(collector: FlowCollector<ConnectionState>) {
        upstream.collect(GuessConnectionCollector(collector))
    }
}

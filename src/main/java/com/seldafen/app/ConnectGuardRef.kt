/*
 * Adapts the graph's connect guard into a suspend function that takes a selected location and
 * returns a guard verdict.
 */
package com.seldafen.app

import com.seldafen.app.connect.GuardVerdict
import com.seldafen.app.shell.SelectedLocation

/**
 * Every call goes to the graph.
 */
internal class ConnectGuardRef(
    private val graph: AppGraph,
) : suspend (SelectedLocation) -> GuardVerdict {
    override suspend fun invoke(location: SelectedLocation): GuardVerdict = graph.connectGuardAfterRead(location)
}

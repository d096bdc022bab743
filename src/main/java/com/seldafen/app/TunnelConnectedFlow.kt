/*
 * Flow of only the CONNECTED statuses from upstream, filtered by a TunnelConnectedCollector on
 * each collect; repeated values are not merged.
 */
package com.seldafen.app

import com.seldafen.core.state.TunnelHostStatus

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TunnelConnectedFlow(
    private val upstream: Flow<TunnelHostStatus>,
) : Flow<TunnelHostStatus> {
    override suspend fun collect(collector: FlowCollector<TunnelHostStatus>) {
        upstream.collect(TunnelConnectedCollector(collector))
    }
}

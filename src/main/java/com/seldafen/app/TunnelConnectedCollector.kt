/*
 * Collector that TunnelConnectedFlow wraps around each downstream collector.
 */
package com.seldafen.app

import com.seldafen.core.state.TunnelHostStatus

import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards only [TunnelHostStatus.CONNECTED] statuses downstream.
 */
internal class TunnelConnectedCollector(
    private val collector: FlowCollector<TunnelHostStatus>,
) : FlowCollector<TunnelHostStatus> {
    override suspend fun emit(value: TunnelHostStatus) {
        // Every other status is dropped, so a stream that never connects emits nothing.
        if (value == TunnelHostStatus.CONNECTED) {
            collector.emit(value)
        }
    }
}

/*
 * Collector behind ReasonCodeFlow that turns each incoming tunnel host status into one downstream
 * emit.
 */
package com.seldafen.app

import com.seldafen.core.state.TunnelHostStatus
import com.seldafen.core.wire.ReasonCode

import kotlinx.coroutines.flow.FlowCollector

internal class ReasonCodeCollector(
    private val collector: FlowCollector<ReasonCode?>,
) : FlowCollector<TunnelHostStatus> {
    override suspend fun emit(value: TunnelHostStatus) {
        val status = value
        // Always null, whatever the status.
        collector.emit(null)
    }
}

/*
 * Wraps a status flow so that, through a ReasonCodeCollector, each downstream collector receives
 * one reason code per upstream status.
 */
package com.seldafen.app

import com.seldafen.core.state.TunnelHostStatus
import com.seldafen.core.wire.ReasonCode

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits a `null` reason code for every upstream status.
 */
internal class ReasonCodeFlow(
    private val upstream: Flow<TunnelHostStatus>,
) : Flow<ReasonCode?> {
    override suspend fun collect(collector: FlowCollector<ReasonCode?>) {
        upstream.collect(ReasonCodeCollector(collector))
    }
}

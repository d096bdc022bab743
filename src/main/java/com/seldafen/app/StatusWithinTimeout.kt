package com.seldafen.app

import com.seldafen.core.state.TunnelHostStatus
import com.seldafen.tunnel.service.TunnelRuntime
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Whether the tunnel reports a matching status within [timeoutMillis]; `false` when the bound
 * runs out first.
 */
internal suspend fun awaitStartStatus(timeoutMillis: Long): Boolean =
    withTimeoutOrNull(timeoutMillis) { TunnelRuntime.status.first { it.isAskStatus() } } != null

/** The status the assistant waits for after starting a connect: the tunnel is up. */
internal fun TunnelHostStatus.isAskStatus(): Boolean = this == TunnelHostStatus.CONNECTED

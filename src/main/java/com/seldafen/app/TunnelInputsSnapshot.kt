package com.seldafen.app

import com.seldafen.core.state.HealthSnapshot
import com.seldafen.core.state.TunnelHostStatus
import com.seldafen.core.wire.ReasonCode
import com.seldafen.tunnel.service.LiveEndpoint

/** Tunnel inputs before the settings are folded in; pending settings and hop setting keep their defaults. */
internal fun tunnelInputsSnapshot(
    snapshot: HealthSnapshot,
    attentionExpiryAt: Long?,
    status: TunnelHostStatus,
    code: ReasonCode,
    endpoint: LiveEndpoint,
): AppGraph.TunnelInputs =
    AppGraph.TunnelInputs(
        health = snapshot,
        healthAt = attentionExpiryAt,
        status = status,
        lastFailure = code,
        liveEndpoint = endpoint,
    )

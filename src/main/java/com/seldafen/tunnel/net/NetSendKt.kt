package com.seldafen.tunnel.net

import com.seldafen.core.wire.ReasonCode
import com.seldafen.core.wire.ReasonCodeException
import com.seldafen.tunnel.identity.EngineReachState
import com.seldafen.tunnel.mesh.MeshTestHooks
import com.seldafen.tunnel.service.TunnelRuntime

/**
 * Publishes the engine-observed access rung as the last access method.
 *
 * The four-rung ladder collapses to two values: `direct` and `front` are
 * reported as direct, `relay` and `cdn_relay` as relay. Any other state
 * publishes nothing.
 */
internal fun publishReachRung(reach: EngineReachState) {
    // A state that is not Ready, or an unknown kind, returns early and keeps the last published
    // method.
    val tunneled = when ((reach as? EngineReachState.Ready)?.kind) {
        "direct", "front" -> false
        "relay", "cdn_relay" -> true
        else -> return
    }
    TunnelRuntime.publishLastAccessMethod(if (tunneled) "relay" else "direct")
}

/** Whether a dev config override is installed. */
fun devConfigInstalled(): Boolean = MeshTestHooks.overrides != null

fun devConfigRefusal() = ReasonCodeException(ReasonCode.CP_ACCESS_BLOCKED)

package com.seldafen.core.state

import com.seldafen.core.wire.ReasonCode

object Verdicts {
    val enforcement: Enforcement = Enforcement.OBSERVE

    enum class Enforcement { OBSERVE, ENFORCE }

    /** `true` for the reasons under which the network passes nothing. */
    fun meansNothingIsPassing(code: ReasonCode): Boolean = when (code) {
        ReasonCode.NET_BLOCKED_AT_HANDSHAKE,
        ReasonCode.NET_BLOCKED_AFTER_HANDSHAKE,
        ReasonCode.NET_MTU_BLACKHOLE,
        ReasonCode.NET_EXIT_UNREACHABLE,
        ReasonCode.NE_PQ_UNSUPPORTED,
        ReasonCode.NE_PQ_FAILED,
        -> true
        else -> false
    }

    /** `true` for the reasons that mean the connection is healthy. */
    fun isHealthy(code: ReasonCode): Boolean = when (code) {
        ReasonCode.NET_WORKING,
        ReasonCode.NET_IDLE,
        -> true
        else -> false
    }
}

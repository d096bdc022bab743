package com.seldafen.tunnel.door

import com.seldafen.core.wire.ReasonCode

/** An event fed into the registration state machine. */
sealed interface RegisterEvent {

    /** Sent before a call; [user] tells whether the user started it. */
    data class BeforeCall(val user: Boolean) : RegisterEvent

    /** A call answered with [code]; [resent] tells whether it was sent again. */
    data class CallAnswer(val code: ReasonCode, val resent: Boolean) : RegisterEvent

    /** The server answered with [status]; [retryAfter] if it sent one. */
    data class Answer(val status: Int, val retryAfter: Long?) : RegisterEvent

    /** A transport failure with its [code]. */
    data class Transport(val code: ReasonCode) : RegisterEvent
}

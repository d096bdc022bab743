package com.seldafen.tunnel.identity

/** Outcome of a send: a response, or a local throttle defer. */
sealed interface SendOutcome {
    /** A response was produced; [SentResponse.retryAfterS] may be null. */
    data class Sent(val response: SentResponse) : SendOutcome

    /** A rate throttle deferred this send locally for at least [minWaitMs]. */
    data class Throttled(val minWaitMs: Long) : SendOutcome
}

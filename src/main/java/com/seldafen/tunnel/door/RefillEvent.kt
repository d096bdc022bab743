package com.seldafen.tunnel.door

/**
 * Each event is handled into one RefillOutcome: the next RefillState plus whether to mint.
 */
sealed interface RefillEvent {
    /** A spare was spent. */
    data object Spend : RefillEvent

    /** A connect happened. */
    data object Connect : RefillEvent

    /** A periodic tick with the current number of live spares. */
    data class Tick(val liveSpares: Int) : RefillEvent

    /**
     * A mint failed on the given attempt, optionally with a retry delay and
     * the time of the next ticket.
     */
    data class Failed(
        val attempt: Int,
        val retryAfterSecs: Long? = null,
        val nextTicketAt: Long? = null,
    ) : RefillEvent

    /** Refilling starts with the current number of live spares. */
    data class Start(val liveSpares: Int) : RefillEvent
}

package com.seldafen.tunnel.mesh

import com.seldafen.core.wire.ReasonCode

/**
 * Watches exit counters alongside a ride: sending for [darkAfterMs] while
 * nothing comes back is "the exit went dark"; the first byte back is "the
 * exit answers again". The verdict carries a reason code, never prose.
 *
 * A peer switch resets the state ([reset]).
 */
class MeshExitWatch(
    private val darkAfterMs: Long = DARK_AFTER_MS,
) {

    private var last: ExitCounters? = null
    private var sentSince: Long? = null
    private var lastRxAt: Long = 0L
    /**
     * Null lets the first edge fire in either direction. After that, only a change of direction is
     * reported.
     */
    private var told: Boolean? = null // which edge was delivered; null = quiet

    val carrying: Boolean get() = told == true

    /**
     * Feeds one counter reading with its timestamp. Returns the encoded
     * notice body (`{"k":"exit_verdict",...}`) at an edge, else null.
     */
    fun observe(c: ExitCounters?, nowMs: Long): String? {
        // Missing counters mean no ride, so the state is forgotten.
        if (c == null) {
            reset()
            return null
        }
        // A different peer is a new ride. After reset, prev is null and a fresh quiet period
        // starts.
        if (last != null && last?.peer != c.peer) reset()
        val prev = last
        last = c
        if (prev == null) {
            // First sighting of a ride: grant a full quiet period before
            // any verdict can stand.
            lastRxAt = nowMs
            return null
        }
        if (c.rxBytes > prev.rxBytes) {
            lastRxAt = nowMs
            sentSince = null
            return edge(true)
        }
        // Start the dark timer at the first send that gets no reply.
        if (c.txBytes > prev.txBytes && sentSince == null) sentSince = nowMs
        val w = sentSince
        // Both clocks must pass. Example: first reading at 0, first unanswered send at 5000. The
        // verdict comes at 20000, not 15000.
        if (w != null && nowMs - w >= darkAfterMs && nowMs - lastRxAt >= darkAfterMs) {
            return edge(false)
        }
        return null
    }

    /** Forgets the ride; the next reading starts a fresh quiet period. */
    fun reset() {
        // lastRxAt is kept, but the next reading overwrites it as a first sighting.
        last = null
        sentSince = null
        told = null
    }

    private fun edge(carrying: Boolean): String? {
        if (told == carrying) return null
        told = carrying
        return if (carrying) {
            """{"k":"exit_verdict"}"""
        } else {
            val code = ReasonCode.NET_BLOCKED_AFTER_HANDSHAKE.id
            """{"k":"exit_verdict","code":"$code"}"""
        }
    }

    private companion object {
        const val DARK_AFTER_MS = 15_000L
    }
}

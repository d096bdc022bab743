package com.seldafen.tunnel.net

import kotlin.math.min

/**
 * The live ticket mint session.
 *
 * The client stores the session's minted blinds plus their expiry, and draws from them at
 * report time. A miss (nothing stored, expired, or no room) simply means the report
 * carries no ticket.
 *
 * Thread safety: every method serializes on [this], so a teardown racing a report either
 * yields the stored mint or null, never a torn pair.
 */
class ReportMint {
    private var blinded: List<String> = emptyList()
    private var expiresAt: Long = 0

    /** Store a freshly minted session set with its expiry. */
    @Synchronized
    fun store(blinded: List<String>, expiresAt: Long) {
        this.blinded = blinded
        this.expiresAt = expiresAt
    }

    /**
     * Draw up to `8 - tickets` blinds for a [tickets]-token report. Null when nothing is
     * stored, the mint has expired (`nowSec >= expiresAt`), or nothing fits.
     * Blinds are not spent here.
     */
    @Synchronized
    fun take(tickets: Int, nowSec: Long): List<String>? {
        // expiresAt starts at 0 and clear() resets it to 0, so with no stored mint any
        // non-negative nowSec returns null.
        if (nowSec >= expiresAt) return null
        // Example: tickets = 3 with 10 stored gives min(10, 5) = 5 blinds; tickets of 8 or more
        // leaves no room.
        val room = min(blinded.size, MAX_BLINDS - tickets)
        return if (room > 0) blinded.take(room) else null
    }

    @Synchronized
    fun clear() {
        blinded = emptyList()
        expiresAt = 0
    }

    private companion object {
        const val MAX_BLINDS = 8
    }
}

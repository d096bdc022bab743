package com.seldafen.tunnel.service

import com.seldafen.tunnel.net.ChannelRedial
import com.seldafen.tunnel.net.NativeRedial

/**
 * Owns the push collector's redial policy and numbers every dial, so a collector can
 * check with [isLatest] whether it has been superseded by a newer dial.
 *
 * [policy] builds the redial policy; it is built lazily on the first [dialed] and kept
 * until [close] drops it.
 */
internal class PushFlow(private val policy: () -> ChannelRedial? = NativeRedial::push) {
    private var redial: ChannelRedial? = null

    private var dials: Long = 0

    /** Counts a new dial and returns the current policy together with its dial number. */
    @Synchronized
    fun dialed(): Pair<ChannelRedial, Long>? {
        // Counted before the policy is built, so even a dial whose policy() throws supersedes
        // every earlier dial.
        dials += 1
        if (redial == null) {
            redial = policy()
        }
        return redial?.let { it to dials }
    }

    @Synchronized
    fun isLatest(dial: Long): Boolean = dial == dials

    /** Clears the backoff state of the current policy, if any. */
    @Synchronized
    fun reset() {
        redial?.reset()
    }

    @Synchronized
    fun close() {
        // The dial count is left as is, so numbers from before close stop matching once a later
        // dial happens.
        redial?.close()
        // Drop the closed policy so the next dial builds a fresh one.
        redial = null
    }
}

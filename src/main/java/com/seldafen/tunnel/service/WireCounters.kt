package com.seldafen.tunnel.service

/**
 * Wire counters: transmitted wire bytes, received data wire bytes, and the
 * numbers of keepalives, ledgers and probes sent.
 */
data class WireCounters(
    val txWireBytes: Long = 0,
    val rxDataWireBytes: Long = 0,
    val txKeepalives: Long = 0,
    val txLedgers: Long = 0,
    val txProbes: Long = 0,
) {
    /** Keeps the counter values out of the string form. */
    override fun toString(): String = "WireCounters"
}

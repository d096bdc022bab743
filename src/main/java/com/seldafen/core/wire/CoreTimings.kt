/*
 * Shared tuning constants for the wire core, covering ring sizing, probes, refill and successor
 * windows, and health and retry timing.
 */
package com.seldafen.core.wire

object CoreTimings {
    /**
     * The ring holds 1200 slots of 384 payload units each, 460,800 in total.
     */
    const val RING_SLOTS: Int = 1200
    const val RING_SLOT_PAYLOAD: Int = 384
    const val PROBE_SHOTS: Int = 3
    const val PROBE_SPACING_MILLIS: Long = 150L
    const val REFILL_CAP_MARGIN_SECONDS: Long = 660L
    /**
     * The refill window runs from 3600 s (1 h) to 36000 s (10 h).
     */
    const val REFILL_WINDOW_HI_SECONDS: Long = 36000L
    const val REFILL_WINDOW_LO_SECONDS: Long = 3600L
    const val SUCCESSOR_MARGIN_SECONDS: Long = 600L
    const val FRESH_HANDSHAKE_SECONDS: Long = 15L
    const val HEALTH_STALE_AFTER_SECONDS: Long = 6L
    const val SPARE_TARGET: Int = 1
    const val MINT_UNREACHABLE_RETRY_MILLIS: Long = 1_000L
}

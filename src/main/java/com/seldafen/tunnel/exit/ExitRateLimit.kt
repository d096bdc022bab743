package com.seldafen.tunnel.exit

/**
 * The platform-derived default serving rate cap: phones/tablets 10 Mbit/s,
 * Android TV uncapped.
 */
internal object ExitRateLimit {
    /** Bytes/s for phones and tablets: 10 Mbit/s. */
    const val DEFAULT_PHONE_TABLET_BPS = 1_250_000L

    /** The "unlimited" value passed to [ExitEngine.admit]. */
    const val UNCAPPED = 0L

    /**
     * TV gets 0, read by the engine as no cap. 1_250_000 B/s × 8 = 10 Mbit/s.
     */
    fun defaultBps(isTv: Boolean): Long = if (isTv) UNCAPPED else DEFAULT_PHONE_TABLET_BPS
}

package com.seldafen.app.tv

import com.seldafen.app.registry.AppRegistry

/**
 * Arithmetic for the TV device-pairing screen, kept as pure functions: poll interval,
 * expiry, and the countdown.
 *
 * Polling backoff is not reimplemented here; every interval routes through
 * [AppRegistry.pairPollNext].
 */
object TvPairingPoll {

    /**
     * The poll interval, in seconds. Pass `currentIntervalSeconds = 0` for the first tick.
     */
    fun nextIntervalSeconds(currentIntervalSeconds: Long, wasRateLimited: Boolean): Long =
        AppRegistry.pairPollNext(currentIntervalSeconds, wasRateLimited)

    /** The first poll interval. */
    fun startIntervalSeconds(): Long = nextIntervalSeconds(0, wasRateLimited = false)

    /** Whole seconds left on the code, clamped at zero — it never counts negative. */
    fun remainingSeconds(expiresAtEpochSeconds: Long, nowEpochSeconds: Long): Long =
        (expiresAtEpochSeconds - nowEpochSeconds).coerceAtLeast(0)

    /** `M:SS` countdown text, e.g. 83 s → `"1:23"`. */
    fun countdownText(remainingSeconds: Long): String {
        // Integer division, so 83 s gives 83 / 60 = 1 minute and 83 % 60 = 23 seconds.
        val minutes = remainingSeconds / 60
        val seconds = remainingSeconds % 60
        // %02d pads seconds to two digits (5 s → "0:05"), while minutes stay unpadded and can pass
        // 59 (3600 s → "60:00"). Expects the non-negative value that remainingSeconds returns.
        return "%d:%02d".format(minutes, seconds)
    }

    /** True once the code's expiry time has been reached. */
    fun hasExpired(expiresAtEpochSeconds: Long, nowEpochSeconds: Long): Boolean =
        nowEpochSeconds >= expiresAtEpochSeconds
}

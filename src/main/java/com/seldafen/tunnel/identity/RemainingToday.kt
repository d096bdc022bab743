package com.seldafen.tunnel.identity

import android.os.SystemClock

/**
 * The last reported daily mint allowance, kept together with the clocks at
 * which it was recorded so that an old value reads as no value at all.
 *
 * Two independent checks apply at [fresh]:
 * - the elapsed-time age must lie in `[0, MAX_AGE_MS)`; a backward clock step
 *   (negative age) also reads as not fresh,
 * - the UTC day at record time must equal the current UTC day.
 *
 * Both fail open: a stale value yields `null`, meaning no known constraint.
 */
class RemainingToday(
    private val elapsedMs: () -> Long = { SystemClock.elapsedRealtime() },
    private val wallMs: () -> Long = { System.currentTimeMillis() },
) {
    private class Held(
        val value: Int,
        val atElapsed: Long,
        val utcDay: Long,
    )

    // The whole holder is swapped in one write, so a reader on another thread never sees a value
    // with another record's stamps.
    @Volatile
    private var held: Held? = null

    /** Holds [value] stamped with the current clocks; `null` clears it. */
    fun record(value: Int?) {
        held =
            value?.let {
                Held(
                    value = it,
                    atElapsed = elapsedMs(),
                    utcDay = wallMs() / DAY_MS,
                )
            }
    }

    /**
     * The held value, or `null` when none was recorded, when it is not within
     * [MAX_AGE_MS] of the elapsed clock, or when it was recorded on a different
     * UTC day.
     */
    fun fresh(): Int? {
        // This reads the field once, so a concurrent record cannot mix old and new stamps.
        val h = held ?: return null
        val age = elapsedMs() - h.atElapsed
        // The upper bound is exclusive. A value recorded at elapsed 1,000 and read at 3,601,000
        // has an age of exactly 3,600,000, so it reads as stale.
        return if (age in 0 until MAX_AGE_MS && wallMs() / DAY_MS == h.utcDay) h.value else null
    }

    private companion object {
        const val DAY_MS: Long = 86_400_000

        /**
         * 3,600,000 ms is one hour.
         */
        const val MAX_AGE_MS: Long = 60 * 60_000
    }
}

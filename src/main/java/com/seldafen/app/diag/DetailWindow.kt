package com.seldafen.app.diag

/**
 * The extra-detail capture window: a 30-minute window measured from its start. Pure arithmetic
 * over epoch seconds so it is unit-testable without a clock.
 */
object DetailWindow {
    /**
     * 1800 seconds. The deadline is exclusive: at exactly the deadline the window is closed, so an
     * open window always reports at least one second remaining.
     */
    const val WINDOW_SECONDS: Long = 30 * 60

    /** Whether the window is still open at [nowEpochSeconds]. */
    fun isActive(
        deadlineEpochSeconds: Long?,
        nowEpochSeconds: Long,
    ): Boolean = deadlineEpochSeconds != null && nowEpochSeconds < deadlineEpochSeconds

    /** Seconds left in the window at [nowEpochSeconds] (0 once expired or unset). */
    fun remainingSeconds(
        deadlineEpochSeconds: Long?,
        nowEpochSeconds: Long,
    ): Long =
        if (isActive(
                deadlineEpochSeconds,
                nowEpochSeconds
            )
        ) deadlineEpochSeconds!! - nowEpochSeconds else 0L

    /** The deadline for a window beginning at [nowEpochSeconds]. */
    fun deadline(nowEpochSeconds: Long): Long = nowEpochSeconds + WINDOW_SECONDS
}

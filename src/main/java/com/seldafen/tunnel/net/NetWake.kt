package com.seldafen.tunnel.net

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import timber.log.Timber

/**
 * The wake floor under the engine: schedules a [NetWakeWorker] for the
 * engine's next wake deadline through WorkManager, so the wake survives the
 * process.
 *
 * Coalescing: deadlines that moved by less than [COALESCE_MILLIS] since the
 * last scheduled one do not reach WorkManager at all; otherwise the pending
 * work is replaced.
 */
object NetWake {
    private const val WORK_NAME = "fvpnx-wake"

    /** Deadlines moving by less than this keep the pending work. */
    const val COALESCE_MILLIS = 10_000L

    /** The shortest delay a wake is scheduled with. */
    const val MIN_DELAY_MILLIS = 60_000L

    /** The delay until [atMs] from [nowMs], at least [MIN_DELAY_MILLIS]. */
    fun delayFor(atMs: Long, nowMs: Long): Long = (atMs - nowMs).coerceAtLeast(MIN_DELAY_MILLIS)

    fun scheduler(context: Context): (Long) -> Unit {
        // Each [scheduler] call gets its own coalescing state. Starting at 0 lets the first real
        // deadline through.
        var lastSet = 0L
        return { atMs ->
            val now = System.currentTimeMillis()
            // For example, with a last deadline of 100_000 and a new one of 105_000, the
            // difference is 5_000, which is below 10_000, so nothing is scheduled.
            if (abs(atMs - lastSet) >= COALESCE_MILLIS) {
                // Updated before the enqueue, so nearby deadlines are still skipped even if the
                // enqueue then fails.
                lastSet = atMs
                // A failing WorkManager must not escape to the caller; only the
                // error type is logged.
                runCatching {
                    // Past or near deadlines are raised to 60_000 ms. A deadline 5_000 ms ahead
                    // still waits 60_000 ms.
                    val request = OneTimeWorkRequest.Builder(NetWakeWorker::class.java)
                        .setInitialDelay(delayFor(atMs, now), TimeUnit.MILLISECONDS)
                        .build()
                    // Under the single unique name with REPLACE, at most one wake is ever pending.
                    WorkManager.getInstance(context)
                        .enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.REPLACE, request)
                }.onFailure { Timber.tag("NE").i("net: wake not scheduled err=%s", it.javaClass.simpleName) }
            }
        }
    }
}

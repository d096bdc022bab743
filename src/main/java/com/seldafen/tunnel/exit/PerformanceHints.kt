package com.seldafen.tunnel.exit

import android.content.Context
import android.os.Build
import android.os.PerformanceHintManager

import androidx.annotation.RequiresApi

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * The [ExitHints] implementation: a platform performance hint session on
 * the serving thread, fed with its CPU time read from procfs.
 */
class PerformanceHints(private val context: Context) : ExitHints {

    /**
     * PerformanceHintManager needs API 31 (S), so older devices stay unhinted.
     */
    override fun open(tid: () -> Int): ExitHintSession? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) openHinted(tid) else null

    @RequiresApi(Build.VERSION_CODES.S)
    private fun openHinted(tid: () -> Int): ExitHintSession? {
        // No serving thread yet means no session is opened.
        val t = tid().takeIf { it > 0 } ?: return null
        val phm = context.getSystemService(PerformanceHintManager::class.java)
            ?: return null // unsupported here
        // If the first sink fails, this returns null before any executor thread is created.
        val follower = HintFollower(
            tid = tid,
            create = { given -> platformSink(phm, given) },
            cpu = ::cpuNs,
            sink = platformSink(phm, t) ?: return null,
            sinkTid = t,
        )
        // A daemon thread, so the ticker never keeps the process alive.
        val exec = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "fvpn-exit-hint").apply { isDaemon = true }
        }
        // With a fixed delay, a slow tick postpones the next one rather than bunching them.
        exec.scheduleWithFixedDelay(follower::tick, WINDOW_MS, WINDOW_MS, TimeUnit.MILLISECONDS)
        return object : ExitHintSession {
            override fun close() {
                // Stops scheduling further ticks and waits out one already under way
                // before the sink is released.
                exec.shutdownNow()
                try {
                    exec.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS)
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                }
                follower.release()
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.S)
    // The hint is optional: any failure creating the session degrades to
    // "unhinted".
    private fun platformSink(phm: PerformanceHintManager, tid: Int): HintSink? =
        runCatching { phm.createHintSession(intArrayOf(tid), TARGET_NS) }.getOrNull()
            ?.let { s ->
                object : HintSink {
                    // Measured against TARGET_NS set at creation.
                    override fun report(busyNs: Long) = s.reportActualWorkDuration(busyNs)
                    override fun close() = s.close()
                }
            }
}

/*
 * Runs mesh owner work on one dedicated looper thread created by start. Posted tasks, the single
 * timer and runAndWait all share one Handler, so their work runs one task at a time in queue order
 * on that thread. The timer is tagged with a private token, so re-arming removes only the timer
 * and leaves posted tasks queued.
 */
package com.seldafen.tunnel.mesh

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import timber.log.Timber

/**
 * Android [OwnerLoop] over a [HandlerThread]. [arm] cancels any pending timer
 * and re-arms it; `null` cancels without re-arming. Work on the loop is
 * exception-guarded so a failing task does not kill the looper thread.
 */
internal class HandlerOwnerLoop private constructor(
    private val thread: HandlerThread,
) : OwnerLoop {
    private val handler = Handler(thread.looper)
    private val timerToken = Any()

    override fun post(work: () -> Unit) {
        handler.post { guarded(work) }
    }

    override fun arm(atUnixMs: Long?, work: () -> Unit) {
        handler.removeCallbacksAndMessages(timerToken)
        if (atUnixMs == null) return
        // Converts the wall-clock target into an uptime offset: a target 5000 ms ahead fires at
        // uptime plus 5000, and a past target fires at once.
        val delay = (atUnixMs - System.currentTimeMillis()).coerceAtLeast(0L)
        handler.postAtTime(
            { guarded(work) },
            timerToken,
            SystemClock.uptimeMillis() + delay,
        )
    }

    override fun runAndWait(timeoutMs: Long, work: () -> Unit): Boolean {
        // Running inline here avoids a latch only this thread could release; exceptions then reach
        // the caller unguarded.
        if (isOwnerThread()) {
            work()
            return true
        }
        val done = CountDownLatch(1)
        val posted = handler.post {
            try {
                guarded(work)
            } finally {
                done.countDown()
            }
        }
        // Post fails when the looper is quitting.
        if (!posted) return false
        // False on timeout, though the work may still run later.
        return done.await(timeoutMs, TimeUnit.MILLISECONDS)
    }

    override fun isOwnerThread(): Boolean = Looper.myLooper() == thread.looper

    override fun quit() {
        // Messages already due still run; a timer set for later is dropped.
        thread.quitSafely()
    }

    companion object {
        private fun guarded(work: () -> Unit) {
            try {
                work()
            } catch (e: Exception) {
                // Log and keep the loop alive.
                Timber.tag("NE")
                    .w("[NET] mesh: owner work failed err=%s", e::class.java.simpleName)
            }
        }

        fun start(): HandlerOwnerLoop {
            val thread = HandlerThread("mesh")
            thread.start()
            return HandlerOwnerLoop(thread)
        }
    }
}

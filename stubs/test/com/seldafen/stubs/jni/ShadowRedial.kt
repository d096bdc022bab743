// Stand-in for the native library libfvpn_jni (which can't be had): the Redial pacer. Each end of
// a connection since it last opened doubles the wait (1 s up to 60 s), plus up to 1 s of jitter.
package com.seldafen.stubs.jni

import com.seldafen.jni.Redial
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Redial::class)
class ShadowRedial {

    class Cell(val chan: Int) {
        var ends = 0
        var openedAt = 0L
    }

    @Implementation
    fun new_(chan: Int): Long {
        if (chan < 0) return 0L
        return nextHandle.incrementAndGet().also { cells[it] = Cell(chan) }
    }

    @Implementation
    fun free(h: Long) {
        cells.remove(h)
    }

    @Implementation
    fun opened(h: Long, nowMs: Long) {
        val c = cells[h] ?: return
        synchronized(c) { c.openedAt = nowMs }
    }

    @Implementation
    fun reset(h: Long) {
        val c = cells[h] ?: return
        synchronized(c) { c.ends = 0 }
    }

    /** The wait before the next dial; a connection that stayed open a minute starts over. */
    @Implementation
    fun ended(h: Long, nowMs: Long, rand: Long): Long {
        val c = cells[h] ?: return 0L
        synchronized(c) {
            if (c.openedAt > 0 && nowMs - c.openedAt >= 60_000L) c.ends = 0
            c.openedAt = 0
            val wait = minOf(1_000L shl minOf(c.ends, 6), 60_000L)
            c.ends++
            return wait + Math.floorMod(rand, 1_000L)
        }
    }

    companion object {
        private val nextHandle = AtomicLong(0)
        val cells = ConcurrentHashMap<Long, Cell>()
    }
}

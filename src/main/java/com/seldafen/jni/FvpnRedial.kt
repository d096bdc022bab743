package com.seldafen.jni

/**
 * One redial stream's engine cell. Calls on a closed instance do nothing.
 */
class FvpnRedial private constructor(private var handle: Long) : AutoCloseable {

    /** Connect opened. */
    @Synchronized
    fun opened(nowMs: Long) {
        if (handle != 0L) Redial.opened(handle, nowMs)
    }

    /** Connect ended: how long to wait before reconnecting, never negative. */
    @Synchronized
    fun ended(nowMs: Long, rand: Long): Long =
        if (handle != 0L) Redial.ended(handle, nowMs, rand).coerceAtLeast(0L) else 0L

    @Synchronized
    fun reset() {
        if (handle != 0L) Redial.reset(handle)
    }

    @Synchronized
    override fun close() {
        // The handle is zeroed before the free, so a second close does nothing.
        val h = handle
        handle = 0L
        if (h != 0L) Redial.free(h)
    }

    companion object {
        /**
         * Channel ids passed to create.
         */
        const val PUSH = 0
        const val SYNC = 1

        /** null when the native call throws or returns a 0 handle. */
        fun create(chan: Int): FvpnRedial? {
            // Any Throwable from the native call is swallowed and reported as a null instance.
            val h = try { Redial.new_(chan) } catch (e: Throwable) { 0L }
            return if (h == 0L) null else FvpnRedial(h)
        }
    }
}

package com.seldafen.jni

import android.content.Context

/**
 * Owns one fvpnx engine handle. Every method serializes on the object's
 * monitor.
 */
class FvpnxDoor private constructor(private var handle: Long) : AutoCloseable {

    /**
     * Each call holds the monitor, so none overlaps close freeing the handle.
     */
    fun call(callJson: String): Long = synchronized(this) {
        Fvpnx.call(live(), callJson)
    }

    fun send(callId: Long, bytes: ByteArray): Int = synchronized(this) {
        Fvpnx.send(live(), callId, bytes)
    }

    fun cancel(callId: Long): Int = synchronized(this) { Fvpnx.cancel(live(), callId) }

    fun observe(obsJson: String): Int = synchronized(this) {
        Fvpnx.observe(live(), obsJson)
    }

    /** Zeroes the handle and frees the native engine. */
    override fun close() = synchronized(this) {
        val h = handle
        handle = 0L
        Fvpnx.free(h)
    }

    private fun live(): Long = handle.takeIf { it != 0L }
        ?: error("fvpnx handle is already closed")

    companion object {
        fun create(configJson: String, host: FvpnxHost): FvpnxDoor {
            val h = Fvpnx.create(configJson, host)
            // Engine creation yields no status code, so 0 is reported.
            if (h == 0L) throw FvpnNativeException(0, "fvpnx_new")
            return FvpnxDoor(h)
        }

        /** Initialises the platform TLS verifier with the application context. */
        fun initPlatformVerifier(context: Context) {
            // Passes the application context, which outlives the activity or service that called
            // this.
            val rc = Fvpnx.platformInit(context.applicationContext)
            if (rc != 0) throw FvpnNativeException(rc, "fvpnx_platform_init")
        }

        fun setPath(live: Boolean, networkHandle: Long) = Fvpnx.setPath(live, networkHandle)

    }
}

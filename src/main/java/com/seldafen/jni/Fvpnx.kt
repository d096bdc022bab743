package com.seldafen.jni

import android.content.Context

/**
 * JNI entry points of the fvpnx engine in libfvpn_jni. [FvpnxDoor] wraps them
 * in an object that owns one handle.
 */
object Fvpnx {
    /**
     * Loading the library here means the first use of Fvpnx binds the natives before any external
     * call.
     */
    init {
        System.loadLibrary("fvpn_jni")
    }

    /** Initialises the engine's platform TLS verifier; 0 on success. */
    external fun platformInit(context: Context): Int

    /** Reports whether a network path is live, with its network handle. */
    external fun setPath(live: Boolean, networkHandle: Long)

    /**
     * Returns 0 on failure, which FvpnxDoor turns into an exception.
     */
    external fun create(configJson: String, host: FvpnxHost): Long
    external fun call(handle: Long, callJson: String): Long
    external fun send(handle: Long, callId: Long, bytes: ByteArray): Int
    external fun cancel(handle: Long, callId: Long): Int
    external fun observe(handle: Long, obsJson: String): Int

    external fun free(handle: Long)
}

package com.seldafen.jni

/**
 * JNI surface of the native redial pacer, loaded from libfvpn_jni. Every call except
 * [new_] works on the handle that [new_] returns.
 */
object Redial {
    /**
     * Loads the same library as Mesh; whichever object is used first loads it.
     */
    init {
        System.loadLibrary("fvpn_jni")
    }

    external fun new_(chan: Int): Long
    external fun free(h: Long)

    external fun opened(h: Long, nowMs: Long)
    external fun reset(h: Long)

    external fun ended(h: Long, nowMs: Long, rand: Long): Long
}

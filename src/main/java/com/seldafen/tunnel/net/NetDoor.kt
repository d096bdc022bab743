package com.seldafen.tunnel.net

/** The host's door into the net engine; commands and events travel as JSON. */
interface NetDoor : AutoCloseable {
    /** Starts a call described by [json] and returns its call id. */
    fun call(json: String): Long
    /**
     * Takes a call id returned by [call].
     */
    fun cancel(callId: Long): Int
    fun observe(json: String): Int

    /** Not supported unless overridden; returns -1. */
    fun send(callId: Long, bytes: ByteArray): Int = -1
}

package com.seldafen.jni

// Native bridge for the door; handles cross as opaque Longs.
object Door {
    /**
     * Runs once, when Door is first touched, before any external call.
     */
    init { System.loadLibrary("fvpn_jni") }

    external fun new_(configJson: String): Long
    external fun free(h: Long)
    external fun attach(h: Long, tunnel: Long): Int
    external fun handle(h: Long, inputJson: String): Int
    /**
     * Too small a buf yields the negated size it needs; FvpnDoor.poll grows once.
     */
    external fun poll(h: Long, buf: ByteArray): Int
    external fun nextWake(h: Long): Long
    external fun setReady(h: Long, cb: DoorReady?): Int
    // One-shot query: bytes written into buf, else a negative status or
    // the negated size it needs.
    external fun call(name: String, json: String, buf: ByteArray): Int
}

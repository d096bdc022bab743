package com.seldafen.tunnel.net

/**
 * Callbacks of a streamed call: the answer [status], incoming frames, and
 * the end of the stream.
 */
interface NetStreamListener {
    fun onAnswer(status: Int)
    fun onFrame(bytes: ByteArray)
    fun onEnded(opened: Boolean)
}

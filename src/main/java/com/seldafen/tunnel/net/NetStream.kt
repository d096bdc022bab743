package com.seldafen.tunnel.net

/**
 * One streamed call. [close] ends it; frames are sent through [send].
 */
class NetStream internal constructor(private val close: () -> Unit) {
    /** Filled in by [NetDriver]; a no-op until then. */
    internal var send: (ByteArray) -> Unit = {}

    /**
     * Every call runs the constructor's callback. Nothing here records that the stream has ended.
     */
    fun close() = close.invoke()
}

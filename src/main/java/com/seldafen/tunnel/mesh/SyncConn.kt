package com.seldafen.tunnel.mesh

/**
 * A live sync connection: frames go out through [send], and [close] ends it.
 */
public interface SyncConn {
    /** Sends one text frame; the result tells whether it was accepted. */
    public fun send(text: String): Boolean

    /**
     * Ends the connection; frames go out only through send.
     */
    public fun close()
}

package com.seldafen.tunnel.mesh

/**
 * The callback a connector drives: open, each received text frame, and close.
 */
public interface SyncListener {
    public fun onOpen()

    /**
     * Called once for each received text frame.
     */
    public fun onText(text: String)

    public fun onClosed()
}

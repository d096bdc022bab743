package com.seldafen.tunnel.session

import com.seldafen.jni.FvpnTunnel

/**
 * The tunnel owner's side of [SessionDoor]: attaching the running tunnel,
 * a ready hook, and closing.
 */
interface TunnelDoor : SessionDoor {
    fun attach(tunnel: FvpnTunnel?)

    /**
     * Registers a callback. Nothing here says when it is invoked.
     */
    fun setReady(ready: (() -> Unit)?)

    fun close()
}

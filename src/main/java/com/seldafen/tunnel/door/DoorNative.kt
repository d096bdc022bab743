package com.seldafen.tunnel.door

import com.seldafen.jni.FvpnTunnel

/**
 * The native side of a door: takes inputs, yields effects and can be attached to a tunnel.
 */
interface DoorNative {
    fun setReady(ready: (() -> Unit)?)
    fun attach(tunnel: FvpnTunnel?)
    fun handle(input: String): Boolean
    /**
     * Null means nothing is waiting; DoorHub's poll then returns null.
     */
    fun poll(): String?
    fun nextWake(): Long?
    fun close()
}

/*
 * Adapts an FvpnDoor to DoorNative, passing each call straight to the door so DoorHub can share
 * it.
 */
package com.seldafen.tunnel.door

import com.seldafen.jni.DoorReady
import com.seldafen.jni.FvpnDoor
import com.seldafen.jni.FvpnTunnel

/**
 * [DoorNative] backed by an [FvpnDoor].
 */
internal class FvpnDoorNative(private val door: FvpnDoor) : DoorNative {
    /**
     * The callback is wrapped in a DoorReady that invokes it, and null clears it.
     */
    override fun setReady(ready: (() -> Unit)?) = door.setReady(ready?.let { r -> DoorReady { r() } })
    override fun attach(tunnel: FvpnTunnel?) = door.attach(tunnel)
    override fun handle(input: String): Boolean = door.handle(input)
    override fun poll(): String? = door.poll()
    override fun nextWake(): Long? = door.nextWake()
    override fun close() = door.close()
}

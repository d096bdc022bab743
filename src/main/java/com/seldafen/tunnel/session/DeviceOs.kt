package com.seldafen.tunnel.session

// The device side the engine drives: the tunnel, its blocking and the slot installs.
internal interface DeviceOs {
    fun applyBlocking(): Boolean
    fun tunnelRunning(): Boolean
    fun mtuLadder(high: Int)
    suspend fun started(slot: Slot, swap: Boolean, predecessor: Slot?): Install
    suspend fun probe()
    /**
     * The default does nothing, so devices without a mesh need not override it.
     */
    suspend fun meshDevicesOnly() {}
    /**
     * mayKeep and devicesOnly default to false when a caller passes only keepBlocking.
     */
    fun stopTunnel(keepBlocking: Boolean, mayKeep: Boolean = false, devicesOnly: Boolean = false)
    fun closeFd(fd: Int)
    fun closeBlocking()
    // Devices that can adopt a mesh-only link override this; the default declines.
    fun adoptMeshOnly(slot: Slot): Boolean = false
    // Devices that can swap a live link in place override this; the default declines.
    fun swapInPlace(slot: Slot): Boolean = false
    suspend fun replan()
    suspend fun roam()
    fun establish(slot: Slot): Int
    fun startTunnel(fd: Int, installed: String)
}

package com.seldafen.tunnel.session

// Device-level changes: a roam, an mtu and an mtu ladder.
internal sealed interface DeviceChange {
    /**
     * Being a data object gives Roam value equality and a readable toString.
     */
    data object Roam : DeviceChange
    data class Mtu(val mtu: Int) : DeviceChange
    data class MtuLadder(val high: Int) : DeviceChange
}

package com.seldafen.tunnel.net

import android.net.NetworkCapabilities

/** The kind of a network, read from its transports; [word] is how logs name it. */
enum class PathFacts(val word: String) {
    WIFI("wifi"),
    CELLULAR("cellular"),
    ETHERNET("ethernet"),
    NONE("none"),
    VPN("vpn"),
    BLUETOOTH("bluetooth"),
    OTHER("other");

    companion object {
        /** The kind of the network with [capabilities]; [NONE] without any. */
        fun of(capabilities: NetworkCapabilities?): PathFacts = when {
            capabilities == null -> NONE
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> VPN
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> WIFI
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> CELLULAR
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> ETHERNET
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> BLUETOOTH
            else -> OTHER
        }
    }
}

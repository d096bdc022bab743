package com.seldafen.tunnel.exit

import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities

import java.net.Inet6Address

/**
 * The network the exit may serve on, derived from its capabilities and
 * link properties.
 */
data class ExitNetwork(
    val wiredOrWifi: Boolean,
    val unmetered: Boolean,
    val lan: List<String>,
    val globalV6: Boolean,
) {
    /** Serving needs Wi-Fi or Ethernet that is unmetered. */
    val servable: Boolean get() = wiredOrWifi && unmetered

    companion object {
        /** Upper 3 bits 001: the IPv6 global unicast range (2000::/3). */
        private fun isGlobal(a: Inet6Address): Boolean =
            a.address[0].toInt() and 0xE0 == 0x20

        /**
         * Null caps give a network that cannot serve. Null link gives no LAN prefixes and no
         * global IPv6.
         */
        fun of(caps: NetworkCapabilities?, link: LinkProperties?): ExitNetwork {
            val addrs: List<LinkAddress> = link?.linkAddresses.orEmpty()
            return ExitNetwork(
                wiredOrWifi = caps != null && (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)),
                unmetered = caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED),
                lan = addrs.mapNotNull {
                    // Strips any scope suffix after '%', so fe80::1%wlan0 with prefix 64 becomes
                    // "fe80::1/64".
                    it.address.hostAddress?.substringBefore('%')?.let { ip -> "$ip/${it.prefixLength}" }
                },
                globalV6 = addrs.any {
                    // IPv4 addresses never count toward globalV6.
                    val a = it.address as? Inet6Address
                    a != null && isGlobal(a)
                },
            )
        }
    }
}

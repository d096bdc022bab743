/*
 * Holds a session's inner IPv4 and IPv6 addresses, either of which may be null, plus its DNS
 * servers and hops.
 */
package com.seldafen.tunnel.mesh

data class FleetSession(
    val innerV4: String?,
    val innerV6: String?,
    val dns: List<String>,
    val hops: List<String> = emptyList(),
) {
    override fun toString(): String = "FleetSession(innerV4=$innerV4, innerV6=$innerV6, dns=$dns, hops=$hops)"
}

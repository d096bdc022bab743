/*
 * Classifies address strings by family and range, ranks candidate networks, and builds a
 * DeviceAddressesState from them. compose passes the chosen underlay's addresses through the local
 * filters and the three-entry display cut, and keeps tunnel addresses only while connected. Public
 * addresses always start as Checking. decideProbe then settles for each family whether a lookup is
 * sent, deferred or skipped, and toPublicProbeState maps each lookup result back into that state.
 */
package com.seldafen.app.devices

import com.seldafen.app.connect.ApparentIpResult
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress

object DeviceAddresses {
    /**
     * Strings that fail to parse become null, so every classifier below returns false for them
     * instead of throwing.
     */
    private fun parsed(ip: String): InetAddress? = runCatching {
        InetAddress.getByName(ip)
    }.getOrNull()

    /**
     * Keeps any IPv4 except loopback and link-local, so private and public addresses both pass.
     */
    private fun isLocalV4(ip: String): Boolean = (parsed(ip) as? Inet4Address)
        ?.let { !it.isLoopbackAddress && !it.isLinkLocalAddress } ?: false

    private fun isLocalV6(ip: String): Boolean = (parsed(ip) as? Inet6Address)
        ?.let { !it.isLoopbackAddress && !it.isLinkLocalAddress } ?: false

    // Global unicast: 2000::/3
    private fun isGlobalV6(ip: String): Boolean {
        val v6 = parsed(ip) as? Inet6Address ?: return false
        // The top three bits must be 001: a first byte of 0x2a masks to 0x20 and passes, while
        // 0xfd masks to 0xE0 and fails.
        return v6.address[0].toInt() and 0xE0 == 0x20
    }

    // Tunnel IPv4 range: 100.64.0.0/10
    fun isTunnelV4(ip: String): Boolean {
        val v4 = parsed(ip) as? Inet4Address ?: return false
        val b = v4.address
        return (b[0].toInt() and 0xFF) == 100 && (b[1].toInt() and 0xC0) == 0x40
    }

    // Tunnel IPv6 prefix: fd6f:58bc:68f8::/48
    fun isTunnelV6(ip: String): Boolean {
        val v6 = parsed(ip) as? Inet6Address ?: return false
        val b = v6.address
        // Only the first six bytes (48 bits) are compared, and the rest of the address may be
        // anything.
        return b[0] == 0xFD.toByte() && b[1] == 0x6F.toByte() && b[2] == 0x58.toByte() &&
            b[3] == 0xBC.toByte() && b[4] == 0x68.toByte() && b[5] == 0xF8.toByte()
    }

    fun filterLocalV4(raw: List<String>): List<String> = raw.filter(::isLocalV4)
    fun filterLocalV6(raw: List<String>): List<String> =
        raw.filter(::isLocalV6).sortedWith(compareByDescending<String> { isGlobalV6(it) }.thenBy { it })

    data class LocalV6Display(val shown: List<String>, val overflow: Int)
    fun displayLocalV6(sorted: List<String>): LocalV6Display =
        LocalV6Display(shown = sorted.take(3), overflow = (sorted.size - 3).coerceAtLeast(0))

    data class UnderlayCandidate(val kind: NetworkKind, val validated: Boolean, val addresses: List<String>)
    fun pickUnderlay(candidates: List<UnderlayCandidate>): UnderlayCandidate? {
        // Lower rank wins and validation outweighs kind: validated cellular ranks 2, while
        // unvalidated Wi-Fi ranks 10.
        fun rank(c: UnderlayCandidate): Int = (if (c.validated) 0 else 10) + when (c.kind) {
            NetworkKind.WIFI -> 0; NetworkKind.ETHERNET -> 1; NetworkKind.CELLULAR -> 2
            NetworkKind.OTHER -> 3; NetworkKind.NONE -> 4
        }
        // Empty input yields null, and among equal ranks the earliest candidate wins.
        return candidates.minByOrNull(::rank)
    }

    fun tunnelV4(rawTunnelAddresses: List<String>): String? = rawTunnelAddresses.firstOrNull(::isTunnelV4)
    fun tunnelV6(rawTunnelAddresses: List<String>): String? = rawTunnelAddresses.firstOrNull(::isTunnelV6)

    /** Builds the address state; tunnel addresses are only filled in while connected. */
    fun compose(
        underlay: UnderlayCandidate?,
        rawTunnelAddresses: List<String>,
        connected: Boolean,
    ): DeviceAddressesState {
        val v6 = displayLocalV6(filterLocalV6(underlay?.addresses ?: emptyList()))
        return DeviceAddressesState(
            network = underlay?.kind ?: NetworkKind.NONE,
            localV4 = filterLocalV4(underlay?.addresses ?: emptyList()),
            localV6Shown = v6.shown,
            localV6Overflow = v6.overflow,
            connected = connected,
            tunnelV4 = if (connected) tunnelV4(rawTunnelAddresses) else null,
            tunnelV6 = if (connected) tunnelV6(rawTunnelAddresses) else null,
            publicV4 = PublicProbeState.Checking,
            publicV6 = PublicProbeState.Checking,
            checkedAtEpochSeconds = null,
        )
    }

    sealed interface ProbeDecision {
        data object Send : ProbeDecision
        data object Defer : ProbeDecision
        data class Skip(val why: PublicProbeNoneWhy) : ProbeDecision
    }

    fun decideProbe(
        connected: Boolean,
        transitional: Boolean,
        hasLocalOfFamily: Boolean,
        hasTunnelOfFamily: Boolean,
    ): ProbeDecision = when {
        // Order matters: transitional defers even when a skip case also holds. A connected device
        // is judged by its tunnel addresses, a disconnected one by its local addresses.
        transitional -> ProbeDecision.Defer
        !connected && !hasLocalOfFamily -> ProbeDecision.Skip(PublicProbeNoneWhy.NO_ADDRESS)
        connected && !hasTunnelOfFamily -> ProbeDecision.Skip(PublicProbeNoneWhy.TUNNEL_HAS_NONE)
        else -> ProbeDecision.Send
    }

    fun toPublicProbeState(result: ApparentIpResult): PublicProbeState = when (result) {
        is ApparentIpResult.Loaded -> PublicProbeState.Found(result.value.ip)
        ApparentIpResult.Failed -> PublicProbeState.Failed
        // Idle and Loading both keep the state at Checking until a final result arrives.
        ApparentIpResult.Idle, ApparentIpResult.Loading -> PublicProbeState.Checking
    }
}

/*
 * Holds one immutable snapshot of device addresses: underlay kind and local addresses, tunnel
 * state and addresses, both public probe states and when they settled. Local IPv6 is split into a
 * shown list and an overflow count. The total is localV6Shown.size plus localV6Overflow, so 2
 * shown and 3 overflow means 5 addresses.
 */
package com.seldafen.app.devices

/**
 * The settled device-addresses snapshot.
 */
data class DeviceAddressesState(
    /** The underlay's network character; [NetworkKind.NONE] when unknown. */
    val network: NetworkKind,
    /** The underlay's local IPv4 addresses. */
    val localV4: List<String>,
    /** The shown part of the underlay's local IPv6 addresses; the remainder is [localV6Overflow]. */
    val localV6Shown: List<String>,
    /**
     * How many local IPv6 addresses exist beyond [localV6Shown]; zero when nothing is hidden.
     */
    val localV6Overflow: Int,
    /** Whether the VPN tunnel is currently active. */
    val connected: Boolean,
    /** The tunnel's IPv4 address while active, else `null`. */
    val tunnelV4: String?,
    /** The tunnel's IPv6 address while active, else `null`. */
    val tunnelV6: String?,
    /** The public IPv4 probe state. */
    val publicV4: PublicProbeState,
    /** The public IPv6 probe state. */
    val publicV6: PublicProbeState,
    /** Epoch seconds when the last probe settled; `null` when no probe result exists yet. */
    val checkedAtEpochSeconds: Long?,
) {
    /**
     * INITIAL puts both probes in Checking with a null timestamp and no addresses. This matches
     * the rule that no probe result exists yet.
     */
    companion object {
        /** The initial snapshot before any probe has resolved. */
        val INITIAL = DeviceAddressesState(
            network = NetworkKind.NONE,
            localV4 = emptyList(),
            localV6Shown = emptyList(),
            localV6Overflow = 0,
            connected = false,
            tunnelV4 = null,
            tunnelV6 = null,
            publicV4 = PublicProbeState.Checking,
            publicV6 = PublicProbeState.Checking,
            checkedAtEpochSeconds = null,
        )
    }
}

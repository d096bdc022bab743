/*
 * Reads the addresses of non-VPN underlay networks and of the VPN tunnel from ConnectivityManager,
 * and turns its network callbacks into a change signal. underlayCandidates and tunnelAddresses are
 * one-shot snapshots. underlayChanges carries only Unit, so fresh addresses come from calling
 * underlayCandidates again. Every path turns a missing service or an exception into an empty list,
 * or into a flow that ends without emitting.
 */
package com.seldafen.app.devices

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Reads the device's addresses from the connectivity service. Tolerates failures and an absent
 * service by degrading to an empty / no-emit result rather than throwing.
 */
class DeviceAddressesReader(context: Context) {

    /**
     * Null when the service is unavailable; every public method checks it first and falls back
     * instead of throwing.
     */
    private val connectivityManager: ConnectivityManager? =
        context.applicationContext.getSystemService(ConnectivityManager::class.java)

    /** Point-in-time list of non-VPN reference candidates across every known network. */
    fun underlayCandidates(): List<DeviceAddresses.UnderlayCandidate> {
        val cm = connectivityManager ?: return emptyList()
        return runCatching {
            // A failure from allNetworks or from any one network's lookup empties the whole
            // result; it does not skip only that network.
            cm.allNetworks.mapNotNull { network -> underlayCandidate(cm, network) }
        }.getOrElse { emptyList() }
    }

    private fun underlayCandidate(
        cm: ConnectivityManager,
        network: Network,
    ): DeviceAddresses.UnderlayCandidate? {
        val caps = cm.getNetworkCapabilities(network) ?: return null
        // A candidate must be an internet-capable underlay (not the VPN tunnel itself).
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return null
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) return null

        // Branch order sets precedence, so a network reporting both Wi-Fi and cellular transport
        // counts as WIFI.
        val kind = when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkKind.WIFI
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NetworkKind.ETHERNET
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkKind.CELLULAR
            else -> NetworkKind.OTHER
        }
        val validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // Missing link properties give an empty list and null host addresses are dropped, so a
        // candidate may carry no addresses.
        val addresses = cm.getLinkProperties(network)?.linkAddresses
            ?.mapNotNull { it.address.hostAddress }
            .orEmpty()
        return DeviceAddresses.UnderlayCandidate(kind, validated, addresses)
    }

    /** Addresses of the active VPN tunnel, or empty when disconnected or undeterminable. */
    fun tunnelAddresses(): List<String> {
        val cm = connectivityManager ?: return emptyList()
        return runCatching {
            // Only the first network with VPN transport is read, and any further VPN networks are
            // ignored.
            val vpnNetwork = cm.allNetworks.firstOrNull { network ->
                cm.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
            } ?: return emptyList()
            cm.getLinkProperties(vpnNetwork)?.linkAddresses
                ?.mapNotNull { it.address.hostAddress }
                .orEmpty()
        }.getOrElse { emptyList() }
    }

    /**
     * Emits a `Unit` whenever an underlay (a non-VPN network with INTERNET) becomes available,
     * changes its capabilities, or goes away.
     *
     * Cold flow; the callback registration is bound to the collector. Tolerates a missing service
     * by degrading to a flow that closes without emitting.
     */
    fun underlayChanges(): Flow<Unit> = callbackFlow {
        val cm = connectivityManager
        if (cm == null) {
            // Closing before awaitClose ends the flow normally without building or registering a
            // callback.
            close()
            return@callbackFlow
        }
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // All three callbacks send the same Unit. A send dropped because the buffer is
                // full loses no information.
                trySend(Unit)
            }

            override fun onLost(network: Network) {
                trySend(Unit)
            }

            override fun onCapabilitiesChanged(
                network: Network,
                networkCapabilities: NetworkCapabilities,
            ) {
                trySend(Unit)
            }
        }
        // If registration throws, the channel is closed, but awaitClose still runs its block. That
        // is why unregistering is wrapped in runCatching.
        try {
            cm.registerNetworkCallback(request, callback)
        } catch (_: Throwable) {
            // Registration failed: close cleanly rather than crash.
            close()
        }
        awaitClose {
            runCatching { cm.unregisterNetworkCallback(callback) }
        }
    }
}

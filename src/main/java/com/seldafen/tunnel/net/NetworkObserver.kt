package com.seldafen.tunnel.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.seldafen.tunnel.identity.EngineObservation
import com.seldafen.tunnel.identity.TunnelIdentity

/**
 * Follows the system's default network for the process: hands it to [NetPath] and tells the
 * engine the network's fingerprint key and whether it is metered.
 */
class NetworkObserver private constructor(private val context: Context) {
    private val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = reconsider()

        override fun onLost(network: Network) = reconsider()

        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) = reconsider()
    }

    /** Reads the default network again and passes it on. */
    fun reconsider() {
        val network = runCatching { manager?.activeNetwork }.getOrNull()
        NetPath.onObservedNetwork(network)
        // No default network is observed as a null key.
        val key = network?.let { PathWatcher.currentNetworkKeyNow(context) }
        val metered = runCatching { manager?.isActiveNetworkMetered }.getOrNull() ?: false
        TunnelIdentity.of(context).net?.observe(EngineObservation.Network(key, metered))
    }

    companion object {
        @Volatile
        private var observer: NetworkObserver? = null

        /** The started observer, or null before [start]. */
        fun instance(): NetworkObserver? = observer

        /** Starts the one observer of the process; later calls do nothing. */
        @Synchronized
        fun start(context: Context) {
            if (observer != null) return
            val started = NetworkObserver(context.applicationContext)
            runCatching { started.manager?.registerDefaultNetworkCallback(started.callback) }
            observer = started
        }
    }
}

package com.seldafen.tunnel.net

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.UnknownHostException
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import javax.net.SocketFactory
import okhttp3.Dns
import okhttp3.OkHttpClient

/**
 * Routes the app's control-plane OkHttp clients OUTSIDE the tunnel while a VPN is up:
 * sockets are protected from the tunnel and DNS resolves on the underlying network's own
 * stack. While nothing is published, the defaults (system DNS, plain sockets) apply.
 *
 * One instance per process ([process]).
 */
class UnderlayRoute internal constructor(
    private val systemDns: Dns = Dns.SYSTEM,
    private val newSocket: () -> Socket = ::Socket,
    private val teardownExecutor: Executor = Executors.newSingleThreadExecutor { run ->
        Thread(run, "fvpn-underlay-evict").apply { isDaemon = true }
    },
) {
    // Holding protect and resolve in one object behind a volatile field means a reader gets both
    // from a single read, never a mixed pair.
    private class Live(
        val protect: (Socket) -> Boolean,
        /** null = no resolution on the underlying network. */
        val resolve: ((String) -> Array<InetAddress>)?,
    )

    /** The tunnel-router's protect() and the underlying resolver while a VPN is up, else
     * null. Swapped as a unit. */
    @Volatile
    private var live: Live? = null

    /** OUR services' DNS: the underlying-network resolution while routed, system DNS otherwise. */
    val dns: Dns = object : Dns {
        override fun lookup(hostname: String): List<InetAddress> {
            // Read live once, so one lookup uses a single publication; unpublished means system
            // DNS.
            val current = live ?: return systemDns.lookup(hostname)
            // While routed without an underlying resolver, the lookup fails rather than falling
            // back to system DNS.
            val resolve = current.resolve ?: throw UnknownHostException(NO_UNDERLAY)
            val addresses = try {
                resolve(hostname)
            } catch (e: Exception) {
                throw UnknownHostException(NO_UNDERLAY)
            }
            // An empty result also fails, so OkHttp never receives an empty address list.
            return addresses.toList().ifEmpty { throw UnknownHostException(NO_UNDERLAY) }
        }
    }

    /** OS-stack sockets that are protected while routed (and plain defaults otherwise). */
    val sockets: SocketFactory = ProtectingSockets { live?.protect }

    /** Backs the shared identity client, built lazily on first use with the SAME dns/sockets. */
    private val sharedLazy = lazy { newClientBuilder().build() }

    /** Publish the tunnel-router's protect() and, when [network] is known, its resolver. */
    fun publish(protect: (Socket) -> Boolean, network: Network?) {
        // A null network yields a null resolve, which keeps the previously published resolver.
        val resolve = network?.let { underlying -> { host: String -> underlying.getAllByName(host) } }
        publishResolver(protect, resolve)
        NetPath.onLive(true, network)
    }

    /**
     * The core of [publish]: swaps in the live pair and evicts the shared client's pool.
     * A `null` resolve keeps the last resolver.
     */
    internal fun publishResolver(protect: (Socket) -> Boolean, resolve: ((String) -> Array<InetAddress>)?) {
        // Locked so reading the old resolver and writing the new pair cannot interleave with
        // onUnderlyingNetwork() or clear().
        synchronized(this) {
            val resolver = resolve ?: live?.resolve
            live = Live(protect, resolver)
        }
        // Synchronous, so pooled connections opened under the previous publication are gone before
        // publish() returns.
        evictShared(async = false)
    }

    /**
     * The underlying network moved: keep the live protect and retarget ONLY the resolver at
     * [network]'s DNS.
     */
    fun onUnderlyingNetwork(network: Network) {
        synchronized(this) {
            // A no-op for the route when nothing is published; NetPath is still told about the
            // network.
            live?.let { current ->
                live = Live(current.protect, { host -> network.getAllByName(host) })
            }
        }
        NetPath.onNetwork(network)
    }

    val isLive: Boolean get() = live != null

    fun clear() {
        synchronized(this) { live = null }
        NetPath.onLive(false, null)
        // clear() returns without waiting for the pool eviction, which runs on the daemon
        // executor.
        evictShared(async = true)
    }

    /** Sockets protected by the given [protect] regardless of the live publication. */
    fun protectedSockets(protect: (Socket) -> Boolean): SocketFactory = ProtectingSockets { protect }

    /**
     * A fresh builder riding this route: [dns] always; [protect] overrides the shared
     * socket factory when given.
     */
    fun newClientBuilder(protect: ((Socket) -> Boolean)? = null): OkHttpClient.Builder {
        return OkHttpClient.Builder()
            .dns(dns)
            .socketFactory(protect?.let(::protectedSockets) ?: sockets)
    }

    /** The shared identity client. */
    val identityClient: OkHttpClient by sharedLazy

    private fun evictShared(async: Boolean) {
        // Avoid building the shared client only to evict an empty pool.
        if (!sharedLazy.isInitialized()) return
        val pool = identityClient.connectionPool
        if (async) teardownExecutor.execute { pool.evictAll() } else pool.evictAll()
    }

    /** Wraps OS-stack sockets: each is protected via the current protector (if any) before
     * it dials; a refused protect closes the socket and fails closed. */
    private inner class ProtectingSockets(private val protector: () -> ((Socket) -> Boolean)?) : SocketFactory() {
        override fun createSocket(): Socket {
            val socket = newSocket()
            // The protector is queried per socket, so each socket follows the publication current
            // at creation; none means a plain socket.
            protector()?.let { protect ->
                socket.soTimeout = 0
                if (!protect(socket)) {
                    // Closed before throwing so a refused socket is not leaked.
                    socket.close()
                    throw ProtectRefusedException()
                }
            }
            return socket
        }

        override fun createSocket(host: String, port: Int): Socket =
            createSocket().apply { connect(InetSocketAddress(host, port)) }

        override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
            createSocket().apply { bind(InetSocketAddress(localHost, localPort)); connect(InetSocketAddress(host, port)) }

        override fun createSocket(host: InetAddress, port: Int): Socket =
            createSocket().apply { connect(InetSocketAddress(host, port)) }

        override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
            createSocket().apply { bind(InetSocketAddress(localAddress, localPort)); connect(InetSocketAddress(address, port)) }
    }

    companion object {
        private const val NO_UNDERLAY = "no resolution on the underlying network"

        /** The process-wide instance. */
        val process: UnderlayRoute = UnderlayRoute()

        /** Is [network] an underlay worth routing the control plane over: internet-capable,
         * not a VPN, and in the foreground? Used by both the default pick and the scan. */
        private fun isPhysical(cm: ConnectivityManager, network: Network?): Boolean {
            if (network == null) return false
            return runCatching {
                cm.getNetworkCapabilities(network)
                    ?.let {
                        // All three capabilities are required; missing capabilities or a thrown
                        // exception count as not physical.
                        it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                            it.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) &&
                            it.hasCapability(NetworkCapabilities.NET_CAPABILITY_FOREGROUND)
                    } == true
            }.getOrDefault(false)
        }

        /**
         * The underlying network: the DEFAULT when it qualifies, otherwise the first
         * qualifying network in `allNetworks`, else null.
         */
        fun underlyingNetwork(cm: ConnectivityManager?): Network? {
            val manager = cm ?: return null
            // The default network wins when it qualifies, before scanning the rest.
            manager.activeNetwork?.takeIf { isPhysical(manager, it) }?.let { return it }
            // A failing allNetworks call yields null rather than propagating.
            return runCatching {
                @Suppress("DEPRECATION")
                manager.allNetworks.firstOrNull { isPhysical(manager, it) }
            }.getOrNull()
        }
    }
}

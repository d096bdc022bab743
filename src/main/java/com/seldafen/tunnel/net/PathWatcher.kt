package com.seldafen.tunnel.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.SystemClock
import timber.log.Timber

/**
 * Underlay observer. Tracks the available networks and the announced
 * network, reports network changes, interface moves (roams), the
 * announced network's facts and whether any underlay is up.
 */
class PathWatcher(
    context: Context,
    private val onUnderlyingNetworkChanged: (Network) -> Unit,
    private val onRoam: (interfaceName: String) -> Unit,
    private val onUnderlay: (up: Boolean) -> Unit = {},
    // Called with the announced network when its facts change, or with
    // null when no underlay remains.
    private val onFacts: (Network?) -> Unit = {},
    private val nowMillis: () -> Long = SystemClock::elapsedRealtime,
) {
    private val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    private val available = LinkedHashSet<Network>()
    private val lateJoin = HashMap<Network, Boolean>()  // networks that joined after settling
    // Guards announcedNetwork, currentTransport, currentGateways and gate; available and lateJoin
    // use available itself as their monitor.
    private val lock = Any()
    private val gate = LinkGate()

    // Starts true, so onUnderlay first fires only when the last network is lost.
    @Volatile var underlayUp: Boolean = true
        private set(value) {
            val changed = field != value
            field = value
            if (changed) onUnderlay(value)
        }
    private var announcedNetwork: Network? = null
    private var currentTransport: PathFacts = PathFacts.NONE
    private var currentGateways: List<String> = emptyList()

    /**
     * Fingerprint key of the announced network: its transport word and
     * gateway set, read together under `synchronized`.
     */
    val currentNetworkKey: String
        get() = synchronized(lock) { NetFingerprint.key(dialMemoryWord(currentTransport), currentGateways) }

    val interfaceName: String?
        get() = synchronized(lock) { gate.name }

    // Set by start(); until then settled() is false, so the initial
    // onAvailable batch is never counted as settled.
    private var startedAtMillis: Long = Long.MAX_VALUE

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // Networks from the initial batch arrive within SETTLE_MILLIS of start() and are
            // stored as false.
            synchronized(available) { available += network; lateJoin[network] = settled(nowMillis(), startedAtMillis) }
        }

        override fun onLost(network: Network) {
            // Removal and the emptiness check happen under one lock, so only the loss of the last
            // network counts as empty.
            val empty = synchronized(available) { available.remove(network); lateJoin.remove(network); available.isEmpty() }
            if (empty) {
                underlayUp = false
                synchronized(lock) { gate.underlayLost() }
                Timber.tag(TAG).d("path.facts transport=%s", PathFacts.NONE.word)
                onFacts(null)  // no underlying facts remain
            }
        }

        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
            val announced = synchronized(lock) {
                val wasAnnounced = network == announcedNetwork
                announcedNetwork = network
                // Gateways are read only when a different network is announced; afterwards
                // onLinkPropertiesChanged keeps them current. A failing lookup yields no gateways.
                if (!wasAnnounced) currentGateways = gatewaysOf(runCatching { manager?.getLinkProperties(network) }.getOrNull())
                currentTransport = PathFacts.of(capabilities)
                wasAnnounced
            }
            // Fires once per switch, not on every capability update of the same network.
            if (!announced) onUnderlyingNetworkChanged(network)
            // Rechecked because another callback may have announced a different network since the
            // lock was released.
            if (synchronized(lock) { network == announcedNetwork }) onFacts(network)
            Timber.tag(TAG).v("path.facts transport=%s", PathFacts.of(capabilities).word)
        }

        override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
            // A missing interface name becomes "", which the rebind rule treats as having no name.
            val name = linkProperties.interfaceName.orEmpty()
            val isAnnounced = synchronized(lock) {
                val same = network == announcedNetwork
                if (same) currentGateways = gatewaysOf(linkProperties)
                same
            }
            if (isAnnounced) onFacts(network)
            // More than one network up: this callback may be a replay.
            val replayEvidence = synchronized(available) { available.size > 1 }
            val lateJoinSettled = synchronized(available) { lateJoin[network] == true }
            val rebind = synchronized(lock) {
                gate.report(network, name, network == announcedNetwork, replayEvidence,
                    settled(nowMillis(), startedAtMillis), lateJoinSettled)
            }
            if (rebind) { Timber.tag(TAG).i("path.change: underlay moved"); onRoam(name) }
            // Recomputed on every link change, so a later link update restores true after a loss.
            underlayUp = synchronized(available) { available.isNotEmpty() }
        }
    }

    fun start() {
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_FOREGROUND)
            .build()
        // Set before registering, so callbacks within the next SETTLE_MILLIS count as unsettled.
        startedAtMillis = nowMillis()
        // A failed registration is only logged; no callbacks will then arrive.
        runCatching { manager?.registerNetworkCallback(request, callback) }
            .onFailure { Timber.tag(TAG).w("path: callback registration failed err=%s", it::class.java.simpleName) }
    }

    fun stop() {
        // Fails harmlessly if the callback was never registered.
        runCatching { manager?.unregisterNetworkCallback(callback) }
    }

    companion object {
        const val TAG = "NE"
        const val SETTLE_MILLIS = 2000L

        // Transport bucket used in the network fingerprint key.
        internal fun dialMemoryWord(facts: PathFacts): String = when (facts) {
            // These words go into the stored key; changing one changes every key for that
            // transport.
            PathFacts.WIFI -> "wifi"
            PathFacts.CELLULAR -> "cellular"
            PathFacts.ETHERNET -> "wired"
            else -> "other"
        }

        /**
         * Same key as [currentNetworkKey], computed without a running
         * watcher. When the active network is a VPN, a non-VPN network
         * with internet access is chosen instead, non-cellular first.
         */
        fun currentNetworkKeyNow(context: Context): String {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return NetFingerprint.key(dialMemoryWord(PathFacts.NONE), emptyList())
            val chosen = runCatching {
                val activeNet = cm.activeNetwork
                val activeCaps = activeNet?.let { cm.getNetworkCapabilities(it) }
                if (activeCaps != null && activeCaps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    cm.allNetworks
                        .asSequence()
                        .mapNotNull { n -> cm.getNetworkCapabilities(n)?.let { n to it } }
                        .filter { (_, caps) ->
                            !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                                && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        }
                        // Non-cellular networks sort first.
                        .sortedBy { (_, caps) -> caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) }
                        .firstOrNull()
                } else {
                    if (activeNet != null && activeCaps != null) activeNet to activeCaps else null
                }
            }.getOrNull()
            val gateways = chosen?.let { (net, _) ->
                gatewaysOf(runCatching { cm.getLinkProperties(net) }.getOrNull())
            }.orEmpty()
            return NetFingerprint.key(dialMemoryWord(PathFacts.of(chosen?.second)), gateways)
        }

        /**
         * Only default-route gateways count; null gateways are dropped, duplicates removed, and a
         * null link gives an empty list.
         */
        internal fun gatewaysOf(link: LinkProperties?): List<String> = link?.routes.orEmpty()
            .filter { it.isDefaultRoute }
            .mapNotNull { it.gateway?.hostAddress?.let(NetFingerprint::gateway) }
            .distinct()

        /**
         * Also true when the baseline is null and the network is not.
         */
        internal fun freshNetwork(network: Any?, baselinedNetwork: Any?): Boolean =
            network != baselinedNetwork

        /** True once [SETTLE_MILLIS] have passed since start. */
        internal fun settled(nowMillis: Long, startedAtMillis: Long): Boolean =
            startedAtMillis != Long.MAX_VALUE && nowMillis - startedAtMillis >= SETTLE_MILLIS

        /**
         * The act/no-act gate, extracted pure for tests: rebind only on
         * the underlay, once settled and not for a fresh network, when
         * the interface name changed or an unsatisfied underlay gained
         * a non-empty name.
         */
        internal fun shouldRebind(previousName: String, newName: String, wasUnsatisfied: Boolean,
                         isUnderlay: Boolean, settled: Boolean, freshNetwork: Boolean = false): Boolean =
            isUnderlay && !freshNetwork && settled && (newName != previousName || wasUnsatisfied && newName.isNotEmpty())
    }
}

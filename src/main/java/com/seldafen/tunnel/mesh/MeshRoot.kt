package com.seldafen.tunnel.mesh

import android.app.Notification
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.os.PowerManager
import com.seldafen.jni.FvpnTunnel
import com.seldafen.tunnel.BuildConfig
import com.seldafen.tunnel.R
import com.seldafen.tunnel.exit.ExitNetwork
import com.seldafen.tunnel.exit.ExitServing
import com.seldafen.tunnel.exit.NativeExitEngine
import com.seldafen.tunnel.exit.PerformanceHints
import com.seldafen.tunnel.identity.CatalogAdoption
import com.seldafen.tunnel.identity.TunnelIdentity
import com.seldafen.tunnel.identity.VerifiedCatalog
import com.seldafen.tunnel.net.NetFingerprint
import com.seldafen.tunnel.net.UnderlayRoute
import com.seldafen.tunnel.service.TunnelNotice
import com.seldafen.tunnel.service.TunnelRuntime
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.Socket
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import timber.log.Timber

/**
 * The tunnel engine's mesh root, one instance per tunnel.
 *
 * It builds the [MeshHost], feeds it Android state (underlying network, doze,
 * credential, catalog) and posts notifications around the runtime's events.
 */
class MeshRoot private constructor(
    private val context: Context,
    val host: MeshHost,
    private val store: MeshStore,
    private val serviceHost: MeshRootHost,
    @Volatile private var credential: ByteArray? = null,
) {
    private val exitWatch = MeshExitWatch()

    /** Leaving device idle mode wakes the runtime. */
    private val dozeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The broadcast fires on entering and leaving idle, and only leaving sends a wake.
            // With no PowerManager the check is not true, so it wakes.
            if (context.getSystemService(PowerManager::class.java)?.isDeviceIdleMode == true) return
            host.input("{\"k\":\"wake\"}")
        }
    }

    init {
        runCatching {
            // A failed registration is only logged. `close` unregisters inside `runCatching` for
            // the same reason.
            context.registerReceiver(dozeReceiver, IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED))
        }.onFailure { Timber.tag(TAG).w("[NET] mesh: no doze receiver err=%s", it.javaClass.simpleName) }
    }

    /**
     * Null settings count as not exit mode.
     */
    val pausesFleet: Boolean get() = host.settings?.mode == MeshMode.EXIT
    fun input(json: String) = host.input(json)
    val settings: MeshNetSettings? get() = host.settings

    fun attach(tunnel: Any, fleet: FleetSession?) {
        if (!host.attach(tunnel, fleet)) Timber.tag(TAG).w("[NET] mesh: attach timed out")
        // The watch is reset so counters from a previous tunnel are not compared with the new one.
        exitWatch.reset()
        exit.network(currentNetwork())
        // A tunnel that is not an `FvpnTunnel` attaches a null engine.
        exit.attach((tunnel as? FvpnTunnel)?.let { NativeExitEngine(it) })
    }

    fun fleet(fleet: FleetSession?) = host.fleet(fleet)

    fun detach() {
        // The exit engine is detached before the host.
        exit.attach(null)
        if (!host.detach()) Timber.tag(TAG).w("[NET] mesh: detach timed out")
        exitWatch.reset()
    }

    fun awaitSettings(timeoutMs: Long): MeshNetSettings? = host.awaitSettings(timeoutMs)

    /**
     * Re-find the link the socket is routed over and, only if it changed,
     * tell the service host before recording it.
     *
     * Returns whether the binding actually changed.
     */
    fun refreshUnderlay(): Boolean {
        val net = UnderlayRoute.underlyingNetwork(context.getSystemService(ConnectivityManager::class.java))
            ?: return false
        // A null underlying network returns false above and leaves `underlay` unchanged.
        if (net == underlay) return false          // nothing to migrate
        // The service host is told before `underlay` is updated. If this call throws, the old
        // value stays and the next refresh sees the change again.
        serviceHost.meshUnderlayMissed(net)
        underlay = net
        return true
    }
    @Volatile var underlay: Network? = null

    /**
     * Forward the underlying network to the runtime as a net-state input, and
     * to the exit server.
     */
    fun onUnderlyingNetwork(network: Network?) {
        // Remembered so `refreshUnderlay` can tell a change.
        val cm = context.getSystemService(ConnectivityManager::class.java)
        // A null network never clears `underlay`, so `refreshUnderlay` keeps comparing against the
        // last known link.
        if (network != null) underlay = network
        // A lookup that throws becomes null, like a network that has no properties.
        val linkProps = network?.let { runCatching { cm?.getLinkProperties(it) }.getOrNull() }
        val caps = network?.let { runCatching { cm?.getNetworkCapabilities(it) }.getOrNull() }
        // This is true when the user has Data Saver restricting background data for this app.
        val constrained = cm != null &&
            cm.restrictBackgroundStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED
        host.input(netStateJson(network, linkProps, caps, constrained))
        // While this member serves as an exit, re-report the exit state for the new uplink.
        if (selfExitOn) host.input(exitStateJson(caps))
        exit.network(ExitNetwork.of(caps, linkProps))
    }

    /**
     * In exit mode, observe the exit peer's counters from the tunnel [dump]:
     * any input the watch produces goes to the host, and [exitCarrying] tracks
     * whether the exit is carrying with a completed handshake.
     */
    fun onTick(dump: () -> String?) {
        // Outside exit mode the watch is cleared, so a later exit session starts with no history.
        if (!pausesFleet) {
            exitWatch.reset()
            exitCarrying = false
            return
        }
        // A null dump returns before `exitCarrying` is touched, so the previous value stands.
        val counters = MeshDump.exitPeer(dump() ?: return)
        exitWatch.observe(counters, System.currentTimeMillis())
            ?.let(host::input)
        // Carrying also needs a handshake epoch above zero. Null counters count as no handshake.
        exitCarrying = exitWatch.carrying &&
            (counters?.handshakeEpochSec ?: 0L) > 0
    }
    @Volatile var exitCarrying: Boolean = false
        private set

    /**
     * Hand the runtime a newer credential than the one it holds. An equal
     * credential changes nothing.
     */
    suspend fun renewCredential(): Boolean {
        // With no credential held (the override-config start), this always returns false.
        val old = credential ?: return false
        val identity = TunnelIdentity.of(context)
        identity.ensureMeshCredential()
        val fresh = identity.mesh.credential() ?: return false
        if (fresh.contentEquals(old)) return false
        host.input(MeshNetState.credentialJson(MeshStore.b64(fresh)))
        // The new credential is recorded only after the runtime has been given it.
        credential = fresh
        return true
    }

    fun close() {
        // The catalog job is cancelled first, so no catalog input reaches a closing host.
        catalogJob?.cancel()
        runCatching { context.unregisterReceiver(dozeReceiver) }
        exit.attach(null)
        host.close()
        // Only clear the global host if it is still this one, so a newer root's host is left in
        // place.
        if (TunnelMesh.host === host) TunnelMesh.host = null
        TunnelMesh.publish(null); TunnelMesh.publishMembership(null)
    }

    private var catalogJob: Job? = null

    /**
     * Push each newly adopted catalog into the live mesh.
     */
    internal fun followCatalog(identity: TunnelIdentity) {
        catalogJob = scope.launch {
            CatalogAdoption.count.collect {
                // A failed or empty cache read skips this emission; the next adoption tries again.
                val cached = runCatching { identity.catalog.cachedCatalog() }.getOrNull()
                if (cached != null) host.input(fleetCatalogInput(cached)) }
        }
    }

    /**
     * The exit this engine serves as. TV is decided by the platform's leanback
     * feature, not by anything the user chose.
     */
    internal val exit: ExitServing = ExitServing(
        PerformanceHints(context),
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK),
    )

    /** Whether this member is serving as an exit right now. */
    @Volatile private var selfExitOn: Boolean = false

    /**
     * With a supervisor, one failing notice or store launch does not cancel the catalog job or
     * other launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    internal val sink: MeshSink = object : MeshSink {
        override fun settings(settings: MeshNetSettings) = serviceHost.meshSettingsChanged(settings)
        override fun removed() {
            TunnelMesh.publish(null); TunnelMesh.forgotten()
            // The order is wipe, then switch off, then stop. A failure to stop the runtime is
            // swallowed, so the stored state is already cleared either way.
            scope.launch { store.wipe(); store.setOn(false)
                runCatching { TunnelRuntime.stopMesh(context) } }
        }

        override fun meetHosts(json: String) = exit.meetHosts(json)
        override fun syncLink(up: Boolean, unreachable: Boolean) {
            TunnelMesh.publishSyncUp(up); TunnelMesh.publishUnreachable(unreachable)
        }
        override fun notice(event: MeshEvent) {
            val snap = host.snapshot
            val (holder, recipient) = when (event) {
                is MeshEvent.FailedOver -> name(snap, event.exit) to name(snap, event.backup)
                is MeshEvent.Blocked -> name(snap, event.exit) to ""
                is MeshEvent.ShareEnded -> name(snap, event.exit) to ""
                is MeshEvent.GuestAccepted -> name(snap, event.exit) to event.person
                is MeshEvent.ExitPaused -> name(snap, event.exit) to ""
                is MeshEvent.ShareEndsSoon -> name(snap, event.exit) to event.person
                is MeshEvent.NewDevice -> "" to event.device
                is MeshEvent.DeviceJoined -> "" to event.device
                is MeshEvent.GuestAddedDevice -> name(snap, event.exit) to event.person
            }
            val notice = TunnelNotice.Mesh(event, holder, recipient)
            // Only a notice the store claims is posted.
            scope.launch {
                // The store works in epoch seconds.
                val now = System.currentTimeMillis() / 1000
                // `claimNotice` keys on `noticeKey`, so an event whose key is already claimed
                // posts nothing.
                if (store.claimNotice(event.noticeKey, now)) {
                    serviceHost.postMeshNotice(
                        notice,
                        openIntent(openFor(event), openAddrFor(event, snap)),
                        actionsFor(event, snap),
                    )
                }
            }
        }
        override fun renew() = serviceHost.meshCredentialRefused()
        override fun ui(snapshot: MeshSnapshot) {
            // Per member: whether this member itself serves as an exit.
            val nowOn = snapshot.self?.exitOn == true
            // This acts only on a change. The exit state is sent when serving starts, and
            // `onUnderlyingNetwork` re-sends it while serving.
            if (nowOn != selfExitOn) {
                selfExitOn = nowOn
                // Report the exit state when serving starts.
                if (nowOn) host.input(exitStateJson(currentCaps()))
            }
            // Tell the exit server whether it serves, and the members' mesh addresses.
            exit.self(nowOn, snapshot.members.map { it.meshAddr }.toSet())
            TunnelMesh.publish(snapshot)
        }
    }

    /**
     * The fallback covers both a missing snapshot and an unknown member.
     */
    private fun name(snap: MeshSnapshot?, memberId: String): String =
        snap?.nameOf(memberId) ?: "Device"

    /** The underlying network's caps and link properties right now. */
    private fun currentNetwork(): ExitNetwork {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return ExitNetwork.of(null, null)
        val net = UnderlayRoute.underlyingNetwork(cm)
        val caps = net?.let { runCatching { cm.getNetworkCapabilities(it) }.getOrNull() }
        val linkProps = net?.let { runCatching { cm.getLinkProperties(it) }.getOrNull() }
        return ExitNetwork.of(caps, linkProps)
    }

    /** The underlying network's capabilities right now. */
    private fun currentCaps(): NetworkCapabilities? {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return null
        val net = UnderlayRoute.underlyingNetwork(cm) ?: return null
        return runCatching { cm.getNetworkCapabilities(net) }.getOrNull()
    }

    /**
     * Open the app on the screen that explains this event, at the member it is
     * about. Null when the package has no launch intent.
     */
    private fun openIntent(screen: String, addr: String? = null): PendingIntent? {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?.putExtra("com.seldafen.tunnel.extra.MESH_OPEN", screen)
            ?.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            ?: return null
        if (addr != null) intent.putExtra("com.seldafen.tunnel.extra.MESH_OPEN_ADDR", addr)
        return android.app.PendingIntent.getActivity(
            context, (screen + (addr ?: "")).hashCode(), intent,
            android.app.PendingIntent.FLAG_IMMUTABLE or android.app.PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /**
     * The actions a notification offers for [event].
     */
    private fun actionsFor(event: MeshEvent, snap: MeshSnapshot?): List<Notification.Action> {
        // When there is no launch intent, `open` is null and every open action drops out through
        // `listOfNotNull`.
        val open = openIntent(openFor(event), openAddrFor(event, snap))
        return when (event) {
            is MeshEvent.NewDevice -> listOfNotNull(
                serviceAction(R.string.notice_mesh_action_allow,
                    memberInput("approve_member", event.member), event.member.hashCode()),
                serviceAction(R.string.notice_mesh_action_remove,
                    memberInput("refuse_member", event.member), event.member.hashCode() + 1),
            )
            is MeshEvent.DeviceJoined -> listOfNotNull(open.openAction(R.string.notice_mesh_action_remove))
            is MeshEvent.Blocked, is MeshEvent.ShareEnded ->
                listOfNotNull(open.openAction(R.string.notice_mesh_action_choose_location))
            is MeshEvent.GuestAccepted -> listOfNotNull(open.openAction(R.string.notice_mesh_action_remove))
            is MeshEvent.ShareEndsSoon -> listOfNotNull(open.openAction(R.string.notice_mesh_action_extend))
            is MeshEvent.GuestAddedDevice -> listOfNotNull(
                if (event.needsApprove) open.openAction(R.string.notice_mesh_action_approve) else null,
                open.openAction(R.string.notice_mesh_action_remove),
            )
            is MeshEvent.FailedOver, is MeshEvent.ExitPaused -> emptyList()
        }
    }

    private fun android.app.PendingIntent?.openAction(label: Int): Notification.Action? =
        this?.let { Notification.Action.Builder(null, context.getString(label), it).build() }

    /**
     * A button that sends [input] to the service without opening the app.
     */
    private fun serviceAction(label: Int, input: String, requestCode: Int): Notification.Action =
        Notification.Action.Builder(
            null,
            context.getString(label),
            android.app.PendingIntent.getService(
                context,
                requestCode,
                Intent().setClassName(context, SERVICE_CLASS)
                    .setAction("com.seldafen.tunnel.MESH_INPUT")
                    .putExtra("input", input),
                android.app.PendingIntent.FLAG_IMMUTABLE or android.app.PendingIntent.FLAG_UPDATE_CURRENT,
            ),
        ).build()

    companion object {
        private const val TAG = "NE"
        private const val SERVICE_CLASS = "com.seldafen.tunnel.service.FvpnVpnService"

        /**
         * Whether the mesh should run: always under a harness config override,
         * otherwise when this build can run it (or overrides exist) and the
         * persisted switch is on.
         */
        suspend fun wanted(context: Context): Boolean {
            val ov = MeshTestHooks.overrides
            // A harness config override wins over the build check and the persisted switch.
            if (ov?.configJson != null) return true                 // harness override
            // Overrides without a config still go on to the persisted switch.
            if (!TunnelMesh.buildCanRunMesh && ov == null) return false
            return TunnelMesh.switchedOn(TunnelIdentity.of(context).mesh)
        }

        /**
         * Build and start the mesh runtime when it is switched on and a usable
         * credential exists; null otherwise.
         */
        suspend fun startIfEnabled(
            context: Context,
            protect: (Socket) -> Boolean,
            protectDatagram: (java.net.DatagramSocket) -> Boolean,
            serviceHost: MeshRootHost,
            overrides: MeshTestHooks.Overrides? = MeshTestHooks.overrides,
        ): MeshRoot? {
            val identity = TunnelIdentity.of(context)
            val store = identity.mesh

            // Under an override config the switch and credential checks are
            // bypassed and no credential is handed to the root.
            val now = System.currentTimeMillis()
            val configJson: String
            val expectedMeshId: String
            var activeCredential: ByteArray? = null
            val meshIdOverride = overrides?.meshIdHex
            val configOverride = overrides?.configJson
            if (configOverride != null) {
                configJson = configOverride
                // An override config needs an override mesh id too; without one nothing starts.
                expectedMeshId = meshIdOverride ?: return null
            } else {
                if (!TunnelMesh.switchedOn(store)) return null

                // An override issuer replaces the built-in one. An empty issuer stops the start.
                val issuer = overrides?.issuerPkB64 ?: "AAFE6hmvrc1E/Z4CmagxfU+IxxbGDLwZoLYznsaM2+k="
                if (issuer.isEmpty()) return null
                val keys = store.keys() ?: return null
                // A credential that is missing or would lapse within twelve hours:
                // wait a bounded time for a fetch.
                if (!MeshCredential.usable(store.credential(), keys, now / 1000, 43_200L)) {
                    withTimeoutOrNull(CREDENTIAL_WAIT_MS) { identity.ensureMeshCredential() }
                }
                val cred = store.credential()
                // This re-check has no margin, so a credential that is still valid but near its
                // end is accepted. The null test lets `cred` be used as non-null below.
                if (!MeshCredential.usable(cred, keys, now / 1000) || cred == null) return null
                activeCredential = cred
                configJson = MeshConfig.json(keys, cred, issuer)
                // The node's mesh id comes from the credential itself.
                expectedMeshId = MeshCredential.meshIdHex(cred) ?: return null
            }
            // An override may supply its own core.
            val core: MeshCore = overrides?.core?.invoke()
                ?: NativeMeshCore.create(configJson, now)
                ?: run {
                    Timber.tag(TAG).w("[NET] mesh: runtime refused its config")
                    return null
                }
            if (core.lendMeet()) Timber.tag(TAG).i("[NET] mesh: meet transport=MeetConn")
            else Timber.tag(TAG).w("[NET] mesh: meet transport=none")

            val cm = context.getSystemService(ConnectivityManager::class.java)
            val transports = overrides?.transports ?: run {
                // Name lookups for the sync transport go through protected sockets.
                val dns = HostDns(cm, protect, protectDatagram)
                EngineSyncTransports(
                    inner = OkHttpMeshTransports(dns::query),
                    syncUrl = BuildConfig.MESH_SYNC_URL,
                    net = { identity.netNow() },
                )
            }

            // The sink forwards to the root, which exists only after the host.
            lateinit var root: MeshRoot
            // Any sink call reaching this before `root` is assigned throws, because `root` is
            // lateinit. That is why `root` is set below before `host.start()`.
            val sink = forwarding { root.sink }
            val loop = HandlerOwnerLoop.start()
            val host = MeshHost(
                core = core,
                loop = loop,
                transports = transports,
                sink = sink,
                meshIdHex = expectedMeshId,
                blocking = Executors.newCachedThreadPool(),
                refreshPath = { root.refreshUnderlay() }
            )
            // This must come before `host.start()`: the forwarding sink and the `underlay` lambda
            // both dereference `root`.
            root = MeshRoot(context.applicationContext, host, store, serviceHost, activeCredential)
            TunnelMesh.host = host
            host.start()
            // Restore the stored selection, as a `select_own` or `select_shared` input.
            selectInput(overrides?.selection ?: store.selection())?.let(host::input)
            root.followCatalog(identity)
            Timber.tag(TAG).i("[NET] mesh: runtime started")
            return root
        }

        /**
         * The verified catalog as a `fleet_catalog` input; document and
         * signature are passed as decoded text.
         */
        fun fleetCatalogInput(catalog: VerifiedCatalog): String = buildJsonObject {
            put("k", "fleet_catalog")
            // Document and signature bytes are decoded as UTF-8 text.
            put("doc", catalog.document.decodeToString())
            put("sig", catalog.signature.decodeToString())
        }.toString()

        /**
         * `paused` is set unless the uplink is Wi-Fi or wired and unmetered.
         */
        fun exitStateJson(caps: NetworkCapabilities?): String =
            exitStateJson(
                wiredOrWifi = caps != null && (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)),
                unmetered = caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED),
            )

        // `paused` is `!(wiredOrWifi && unmetered)`. Unmetered Ethernet gives false. Metered Wi-Fi
        // gives true, and null caps give true.
        fun exitStateJson(wiredOrWifi: Boolean, unmetered: Boolean): String =
            "{\"k\":\"exit_state\",\"on\":true,\"paused\":${!wiredOrWifi || !unmetered}}"

        /**
         * The IPv4 gateways as one sorted, de-duplicated key of fingerprints;
         * null when there are none.
         */
        fun ipv4GatewayKey(gateways: List<InetAddress>): String? =
            gateways.filterIsInstance<Inet4Address>()
                .mapNotNull { it.hostAddress?.let(NetFingerprint::gateway) }
                .distinct().sorted().joinToString(",").takeIf(String::isNotEmpty)

        /**
         * Build the net-state input from Android objects, leaving out loopback,
         * multicast and link-local addresses.
         */
        fun netStateJson(
            network: Network?,
            linkProps: LinkProperties?,
            caps: NetworkCapabilities?,
            constrained: Boolean,
        ): String {
            val interfaceName = linkProps?.interfaceName.orEmpty()
            val linkAddresses = linkProps?.linkAddresses.orEmpty().filterNot {
                it.address.isLoopbackAddress || it.address.isMulticastAddress || it.address.isLinkLocalAddress
            }
            val addresses = linkAddresses.mapNotNull { addr ->
                addr.address.hostAddress?.let { host ->
                    MeshNetState.Addr(host.substringBefore('%'), addr.prefixLength)
                }
            }
            // Only default routes contribute a gateway.
            val ipv4Gateway = linkProps?.routes.orEmpty()
                .filter { it.isDefaultRoute }.mapNotNull { it.gateway }.let(::ipv4GatewayKey)
            return MeshNetState.json(
                idHash = network?.let { MeshNetState.idHash(it.networkHandle, interfaceName) },
                kind = when {
                    caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> "wifi"
                    caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> "cellular"
                    caps?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true -> "wired"
                    else -> "other"
                },
                addrs = addresses,
                gatewayHash = ipv4Gateway?.let(MeshNetState::hash),
                expensive = caps != null && !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED),
                constrained = constrained,
                v4 = linkAddresses.any { it.address is Inet4Address },
                v6 = linkAddresses.any { it.address is Inet6Address },
                up = network != null,
            )
        }

        /**
         * The screen an event is about.
         */
        fun openFor(event: MeshEvent): String = when (event) {
            is MeshEvent.FailedOver, is MeshEvent.Blocked, is MeshEvent.ShareEnded -> "locations"
            is MeshEvent.ExitPaused, is MeshEvent.NewDevice, is MeshEvent.DeviceJoined -> "devices"
            is MeshEvent.GuestAccepted, is MeshEvent.ShareEndsSoon, is MeshEvent.GuestAddedDevice -> "sharing"
        }

        /**
         * The mesh address of the member a joined-device notice is about, so a
         * tap opens its own card. Null for every other event.
         */
        fun openAddrFor(event: MeshEvent, snap: MeshSnapshot?): String? {
            val who = (event as? MeshEvent.DeviceJoined)?.member ?: return null
            // An unknown member or an empty mesh address gives null.
            return snap?.members?.firstOrNull { it.memberId == who }?.meshAddr?.takeIf { it.isNotEmpty() }
        }

        /**
         * Translate a stored `own:` or `shared:` selection to its select input;
         * anything else yields null.
         */
        fun selectInput(selection: String?): String? = when {
            selection == null -> null
            selection.startsWith("own:") ->
                buildJsonObject {
                    put("k", "select_own")
                    put("member", selection.removePrefix("own:"))
                }.toString()
            selection.startsWith("shared:") ->
                buildJsonObject {
                    put("k", "select_shared")
                    put("grant_id", selection.removePrefix("shared:"))
                }.toString()
            else -> null
        }

        /** The approve/refuse input for a member. */
        fun memberInput(k: String, member: String): String = buildJsonObject {
                put("k", k)
                put("member", member)
            }.toString()

        /**
         * The two inputs a notification action may carry. The JSON is matched,
         * not parsed.
         */
        fun isNotificationInput(json: String): Boolean =
            Regex("^\\{\"k\":\"(approve_member|refuse_member)\",\"member\":\"[A-Za-z0-9_-]{11}\"}$").matches(json)

        /**
         * A sink that delegates at call time to the live [MeshRoot]'s `sink`;
         * replies, membership and report headers go straight to [TunnelMesh].
         */
        internal fun forwarding(root: () -> MeshSink): MeshSink = object : MeshSink {
            override fun settings(settings: MeshNetSettings) = root().settings(settings)
            override fun notice(event: MeshEvent) = root().notice(event)
            override fun ui(snapshot: MeshSnapshot) = root().ui(snapshot)
            override fun removed() = root().removed()
            override fun meetHosts(json: String) = root().meetHosts(json)
            override fun syncLink(up: Boolean, unreachable: Boolean) = root().syncLink(up, unreachable)
            override fun renew() = root().renew()
            // These three do not go through `root`, so they work even before `root` is assigned.
            override fun reply(reply: MeshReply) = TunnelMesh.publish(reply)
            override fun membership(state: String) = TunnelMesh.publishMembership(state)
            override fun reportHeader(header: JsonObject) = TunnelMesh.publishReportHeader(header)
        }

        /** A bounded wait for the credential fetch. */
        private const val CREDENTIAL_WAIT_MS = 15_000L
    }
}

package com.seldafen.tunnel.service

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.VpnService
import android.os.Build
import android.os.IBinder
import android.os.ParcelFileDescriptor
import androidx.core.app.ServiceCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ServiceLifecycleDispatcher
import androidx.lifecycle.lifecycleScope
import com.seldafen.core.log.EventKind
import com.seldafen.core.log.LogEvent
import com.seldafen.core.state.TunnelHostStatus
import com.seldafen.core.wire.ConnectionState
import com.seldafen.core.wire.ReasonCode
import com.seldafen.jni.FvpnProtect
import com.seldafen.jni.FvpnTunnel
import com.seldafen.tunnel.identity.CatalogAdoption
import com.seldafen.tunnel.identity.TunnelIdentity
import com.seldafen.tunnel.identity.VoucherStore
import com.seldafen.tunnel.log.FvpnLogTree
import com.seldafen.tunnel.log.RustLogBridge
import com.seldafen.tunnel.mesh.FleetSession
import com.seldafen.tunnel.mesh.MeshNetSettings
import com.seldafen.tunnel.mesh.MeshRoot
import com.seldafen.tunnel.mesh.MeshRootHost
import com.seldafen.tunnel.net.PathWatcher
import com.seldafen.tunnel.net.UnderlayRoute
import com.seldafen.tunnel.session.SessionRuntime
import java.net.Socket
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

/**
 * A VpnService that also acts as its own LifecycleOwner, so lifecycleScope coroutines are
 * cancelled when the dispatcher reports the service destroyed.
 */
class FvpnVpnService : VpnService(), LifecycleOwner {

    internal val dispatcher = ServiceLifecycleDispatcher(this)
    override val lifecycle: Lifecycle
        get() = dispatcher.lifecycle

    internal lateinit var store: TunnelStore

    internal lateinit var notifications: TunnelNotifications

    internal val memoryBook: MemoryBook by lazy { MemoryBook(store) }

    internal val identity: TunnelIdentity by lazy { TunnelIdentity.of(this) }

    internal val vouchers: VoucherStore
        get() = identity.vouchers

    internal val session: SessionRuntime by lazy { SessionRuntime(this) }

    @Volatile internal var tunnel: FvpnTunnel? = null

    /** The plan applied to the live tunnel. */
    @Volatile internal var appliedPlan: TunnelPlan? = null

    @Volatile internal var keepDeviceOnDisconnect = false

    /** The id of the last start whose action was taken in; the session's stop passes it to stopSelf. */
    @Volatile internal var lastStartId = 0

    internal var prober: LivenessProber? = null

    internal val backupRoute: BackupRouteProducer by lazy { BackupRouteProducer(store) }

    @Volatile internal var meshRoot: MeshRoot? = null

    @Volatile internal var meshOnly: MeshOnlyTunnel? = null
    internal val startDeferral = StartDeferral()

    /** Watches the underlay for the mesh-only tunnel. */
    internal val meshWatch = MeshOnlyWatch<PathWatcher>(
        { this@FvpnVpnService.startMeshOnlyWatcher() },
        { it.stop() },
    )

    @Volatile internal var meshKept: MeshOnlyTunnel? = null

    /** The path key of the kept tunnel. */
    @Volatile internal var meshKeptPathKey: String? = null

    @Volatile internal var lastMeshFleet: FleetSession? = null

    @Volatile internal var meshConnecting = false

    /** Set by [onRevoke] and recorded as a failure in [onDestroy]. */
    internal var revokedReason: ReasonCode? = null

    /** Serialises mesh work and teardown. */
    internal val gate = Mutex()

    /** -1 while no descriptor is held. */
    internal var blockingDescriptor = -1

    internal val meshRestarting = AtomicBoolean(false)

    internal var appliedMtu: Int = TunnelPlan.DEFAULT_MTU ?: 0
    @Volatile internal var meshAddrOnInterface: String? = null

    @Volatile internal var meshUnderlay: Network? = null

    /** The running mesh job. */
    internal var meshJob: Job? = null

    // THE STATE BUNDLE

    /**
     * The current connection state, shown in the ongoing notification.
     * Each distinct change updates the runtime health, is logged as an event
     * record and refreshes the ongoing notification.
     */
    internal var state: ConnectionState = ConnectionState.Idle
        set(next) {
            // Equal states return early, so repeated assignments neither log an event nor touch
            // the notification.
            if (field == next) return
            field = next
            // A state carrying a reason raises it on the health snapshot.
            TunnelRuntime.mutate(nowSeconds()) { snap ->
                val parked = next.reason?.let { snap.raise(it) } ?: snap
                // The reason is raised on the snapshot first, then the new state is copied onto
                // that result, so both land in one mutation.
                parked.copy(state = next)
            }
            persistState(next)
            updateOngoing()
        }

    // Last values shown in the ongoing notification, to skip identical updates.
    internal var ongoingStatus = 0
    internal var ongoingText: String? = null

    internal var memoryNetworkKey: String = "other"

    internal var lastPersistedDialMemory: String? = null

    /** Set once [onDestroy] begins; stops ongoing notification updates. */
    @Volatile internal var destroyed = false

    // SERVICE LIFECYCLE

    override fun onCreate() {
        dispatcher.onServicePreSuperOnCreate()
        super.onCreate()
        FvpnLogTree.plantOnce(this)
        notifications = TunnelNotifications(this).apply { createChannels() }
        // store must be assigned before memoryBook is first touched, because its lazy initialiser
        // reads store, and before observeInputs reads its entitlement flow.
        store = TunnelStore(sharedTunnelDataStore(this))
        TunnelRuntime.hydrate(this)
        lifecycleScope.launch(Dispatchers.IO) { memoryBook.beginIfUnset() }
        observeInputs()
    }

    private fun observeInputs() {
        // Each input skips its current value and forwards only later changes.
        // Catalog adoptions.
        lifecycleScope.launch(Dispatchers.IO) {
            // drop(1) skips the value present at subscription, so only later changes are
            // forwarded, as stated above.
            CatalogAdoption.count.drop(1).collect {
                try {
                    session.inputs.catalogAdopted()
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so that lifecycleScope shutdown stops the collector
                    // instead of being logged and swallowed like other failures.
                    throw e
                } catch (e: Exception) {
                    Timber.tag(TAG).w("catalog: forwarding failed err=%s", e.javaClass.simpleName)
                }
            }
        }
        // Settings changes.
        lifecycleScope.launch(Dispatchers.IO) {
            TunnelSettingsGateway.settings(sharedTunnelDataStore(this@FvpnVpnService))
                .drop(1).collect { session.inputs.settingsChanged() }
        }
        // Entitlement changes.
        lifecycleScope.launch(Dispatchers.IO) {
            store.entitlementFlow().drop(1).collect { session.inputs.entitlementChanged() }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Promotion comes first on every start, so the foreground requirement is met before any
        // action is handled or can throw.
        promoteToForeground()
        // ServiceLifecycleDispatcher expects its pre-super hook before the matching super call;
        // the same order holds in onCreate, onBind and onDestroy.
        dispatcher.onServicePreSuperOnStart()
        super.onStartCommand(intent, flags, startId)

        when (intent?.action) {
            "com.seldafen.tunnel.action.CONNECT" -> {
                session.inputs.connect(intent.getStringExtra("com.seldafen.tunnel.extra.LOCATION"))
            }
            ACTION_SIGN_OUT -> {
                session.inputs.signOut()
            }
            "com.seldafen.tunnel.action.DISCONNECT" -> session.inputs.disconnect()
            "com.seldafen.tunnel.action.RECHECK" -> {
                // Nothing beyond the foreground promotion above.
            }
            "com.seldafen.tunnel.action.REPAIR_NOW" -> {
                session.inputs.recheck()
            }
            // Starts the mesh under the gate.
            "com.seldafen.tunnel.action.MESH_START" -> lifecycleScope.launch(Dispatchers.IO) {
                gate.withLock { startMesh() }
            }
            // Stops the mesh.
            "com.seldafen.tunnel.action.MESH_STOP" -> lifecycleScope.launch(Dispatchers.IO) { stopMesh() }
            // A notification-action reply reaches the mesh root only if it is a notification input.
            "com.seldafen.tunnel.MESH_INPUT" -> {
                intent.getStringExtra("input")
                    ?.takeIf { MeshRoot.isNotificationInput(it) }
                    ?.let { meshRoot?.input(it) }
            }
            else -> session.inputs.system(intent == null, TunnelRuntime.isSystemStart(intent, packageName))
        }
        lastStartId = startId
        // START_STICKY lets the system restart the service with a null intent, which reaches the
        // else branch as system(true).
        return START_STICKY
    }

    override fun onBind(intent: Intent): IBinder? {
        promoteToForeground()
        dispatcher.onServicePreSuperOnBind()
        return super.onBind(intent)
    }

    /** Records the revocation so [onDestroy] persists it as a failure. */
    override fun onRevoke() {
        revokedReason = ReasonCode.NE_PERMISSION_DENIED
        Timber.tag(TAG).w("revoked by the system")
        super.onRevoke()
    }

    override fun onDestroy() {
        dispatcher.onServicePreSuperOnDestroy()
        // Read before teardown and before any state change below, because the dropped notice must
        // reflect whether a tunnel existed when destruction began.
        val wasUp = tunnel != null
        // Set before any teardown so that updateOngoing, which checks this flag under ongoingLock,
        // cannot repost the notification after cancelOngoing runs.
        destroyed = true
        pushFlow.close()
        session.sendStopOs()
        fun teardown() {
            session.releaseOs()
            closeMesh()
            session.shutdown()
        }
        // tryLock keeps onDestroy from suspending or blocking the main thread; if mesh work holds
        // the gate, teardown is deferred to the process-wide scope.
        if (gate.tryLock()) {
            try {
                teardown()
            } finally {
                gate.unlock()
            }
        } else {
            // The gate is held: finish the teardown on [lastGasp] once it is
            // free, instead of blocking inside `onDestroy`.
            lastGasp.launch {
                gate.withLock { teardown() }
            }
        }
        // A revocation is recorded as a failure.
        revokedReason?.let {
            // Assigning state here runs the setter, so the dropped check below sees the failed
            // state rather than the one before revocation.
            state = ConnectionState.Failed(it)
            persistFailure(it)
        }
        // Only a tunnel that was up and is not idle, stopping or terminal
        // is reported as dropped.
        if (wasUp && !state.isTerminal && state != ConnectionState.Idle
            && state != ConnectionState.Stopping
        ) {
            notifications.post(TunnelNotice.Dropped)
        }
        FvpnProtect.clear()
        UnderlayRoute.process.clear()
        // Taken under ongoingLock so it cannot interleave with an in-flight updateOngoing that
        // already passed its destroyed check.
        synchronized(ongoingLock) { notifications.cancelOngoing() }
        TunnelRuntime.publish(TunnelHostStatus.DISCONNECTED)
        super.onDestroy()
    }

    // ONGOING NOTIFICATION

    internal val ongoingLock = Any()

    /**
     * Promotes the service to the foreground with the ongoing notification
     * (type `FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED` on API 34 and later).
     * A refused promotion is logged and the service continues.
     */
    internal fun promoteToForeground() {
        val status = TunnelNotifications.statusRes(
            state,
            TunnelRuntime.health.value,
        )
        val notification = notifications.ongoing(status, contentIntent())
        // runCatching keeps a refused promotion from crashing the start or bind path; the service
        // continues without foreground status.
        runCatching {
            if (Build.VERSION.SDK_INT >= 34) {
                ServiceCompat.startForeground(
                    this,
                    1180061185,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED,
                )
            } else {
                startForeground(
                    1180061185,
                    notification,
                )
            }
        }.onFailure {
            Timber.tag(TAG).e("foreground promotion refused err=%s", it.javaClass.simpleName)
        }
    }

    /** Tapping the ongoing notification returns to the app. */
    internal fun contentIntent(): PendingIntent? {
        // Returns null when the package has no launcher intent, leaving the notification without a
        // tap target.
        val launch = launcherIntent(this) ?: return null
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions;
        // FLAG_UPDATE_CURRENT refreshes extras on the existing request code 0.
        return PendingIntent.getActivity(
            this,
            0,
            launch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    // NE-SIDE PROTECTED SEAMS

    internal var roamer: PathWatcher? = null

    /**
     * Installs the process-wide tunnel seams: the log bridge (once per
     * process), the protect callback, and the underlay route publication.
     */
    internal fun installSeams() {
        // logInstalled lives in the companion object, so the bridge is installed once per process
        // even across service restarts; protect is re-installed each time.
        if (logInstalled.compareAndSet(false, true)) RustLogBridge.install()
        FvpnProtect.install { protect(it) }
        // Publishes the socket protector with the current underlying network.
        UnderlayRoute.process.publish(
            ::protectSocket,
            UnderlayRoute.underlyingNetwork(getSystemService(ConnectivityManager::class.java)),
        )
    }

    internal fun protectSocket(socket: Socket): Boolean = protect(socket)

    /** The session client over the current voucher set, protecting its sockets. */
    internal fun connectClient(): ConnectClient =
        ConnectClient(SESS_BASE_URL, ::protectSocket, vouchers)

    // STATE AND PERSISTENCE

    /** Logs the state change as an event record. */
    internal fun persistState(next: ConnectionState) {
        event(
            EventKind.STATE,
            mapOf("state" to next.id, "reason" to (next.reason?.id ?: "")),
        )
    }

    internal fun updateOngoing() {
        synchronized(ongoingLock) {
            if (destroyed) return
            val status = TunnelNotifications.statusRes(
                state,
                TunnelRuntime.health.value,
            )
            val text = meshOngoingText()
            // Skip the update when nothing shown would change.
            if (status == ongoingStatus && text == ongoingText) return
            ongoingStatus = status
            ongoingText = text
            notifications.updateOngoing(status, contentIntent(), text)
        }
    }

    /** Logs one event record under [TAG]. */
    internal fun event(
        kind: EventKind,
        fields: Map<String, String> = emptyMap(),
    ) {
        Timber.tag(TAG)
            .i(LogEvent.record(kind, System.currentTimeMillis(), fields).render())
    }

    /** Current time in whole Unix seconds. */
    internal fun nowSeconds(): Long = System.currentTimeMillis() / 1000

    companion object {
        const val ACTION_SIGN_OUT = "com.seldafen.tunnel.action.SIGN_OUT"
        const val TAG = "NE"
        const val SESS_BASE_URL = "https://sess.tunnel-service.example"

        /** How long to wait for the mesh address, in milliseconds. */
        const val MESH_ADDRESS_WAIT_MS = 2500L
        const val MESH_TICK_MILLIS = 1000L
        const val USE_FLEET = "{\"k\":\"use_fleet\"}"

        /** Outlives the service so a teardown can finish after [onDestroy]. */
        internal val lastGasp = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        /**
         * These flags are process-wide and outlive any single service instance.
         */
        internal val processAnnounced = AtomicBoolean(false)
        internal val logInstalled = AtomicBoolean(false)
    }

    /** Callbacks from the mesh root. */
    internal val meshCallbacks: MeshRootHost = object : MeshRootHost {
        override fun meshSettingsChanged(settings: MeshNetSettings) {
            val context = this@FvpnVpnService
            // meshOnly is read once into a local so that the branch taken and the check agree even
            // if the field changes concurrently.
            val mesh = meshOnly
            when {
                mesh != null -> context.lifecycleScope.launch(Dispatchers.IO) {
                    // applyMeshOnly runs under the gate so it is serialised with mesh start and
                    // teardown.
                    gate.withLock { context.applyMeshOnly(settings) }
                }
                else -> {
                    context.meshReestablishIfMoved(settings.addr4)
                }
            }
        }

        override fun postMeshNotice(
            notice: TunnelNotice.Mesh,
            open: PendingIntent?,
            actions: List<Notification.Action>,
        ) {
            notifications.postMesh(notice, open ?: contentIntent(), actions)
        }

        override fun meshCredentialRefused() {
            lifecycleScope.launch(Dispatchers.IO) {
                this@FvpnVpnService.renewMeshCredential()
            }
        }

        override fun meshUnderlayMissed(network: Network) {
            // Follow the missed underlay without re-establishing.
            this@FvpnVpnService.followUnderlay(network, false)
        }
    }

    internal val pushFlow = PushFlow()

    internal var push: SessionPush? = null
}

/** Closes a raw descriptor this service holds; -1 (none held) is skipped. */
internal fun FvpnVpnService.closeDescriptor(fd: Int) {
    if (fd < 0) return
    runCatching { ParcelFileDescriptor.adoptFd(fd).close() }
}

/**
 * Publishes [code] as the last failure and records it in the store. The write runs on
 * [FvpnVpnService.lastGasp], so it still lands when the service is being destroyed.
 */
internal fun FvpnVpnService.persistFailure(code: ReasonCode) {
    TunnelRuntime.publishFailure(code)
    val store = store
    val at = nowSeconds()
    FvpnVpnService.lastGasp.launch { store.recordFailure(code, at) }
}

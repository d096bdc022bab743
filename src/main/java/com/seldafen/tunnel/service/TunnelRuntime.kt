package com.seldafen.tunnel.service

import android.content.Context
import android.content.Intent

import com.seldafen.core.state.HealthSnapshot
import com.seldafen.core.state.RepairAck
import com.seldafen.core.state.TunnelHostStatus
import com.seldafen.core.wire.ConnectionState
import com.seldafen.core.wire.ReasonCode
import com.seldafen.core.wire.RouteLine
import com.seldafen.core.wire.TunnelSettings
import com.seldafen.tunnel.mesh.TunnelMesh
import com.seldafen.tunnel.session.SessionFiles

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Process-wide tunnel state and the command entry points that start [FvpnVpnService]
 * with an action intent.
 */
object TunnelRuntime {

    const val ACTION_CONNECT = "com.seldafen.tunnel.action.CONNECT"
    const val ACTION_DISCONNECT = "com.seldafen.tunnel.action.DISCONNECT"
    const val ACTION_REPAIR_NOW = "com.seldafen.tunnel.action.REPAIR_NOW"
    const val ACTION_RECHECK = "com.seldafen.tunnel.action.RECHECK"

    /** Mesh controls, delivered as service intents. */
    const val ACTION_MESH_START = "com.seldafen.tunnel.action.MESH_START"
    const val ACTION_MESH_STOP = "com.seldafen.tunnel.action.MESH_STOP"
    const val EXTRA_LOCATION = "com.seldafen.tunnel.extra.LOCATION"

    /** How many verdicts [recentVerdicts] keeps. */
    const val RECENT_VERDICTS = 8

    /** Whether the app is in the foreground. */
    @Volatile var appInForeground: Boolean = false

    // The latest health snapshot of the running tunnel.
    private val _health = MutableStateFlow(HealthSnapshot(ConnectionState.Idle))
    val health: StateFlow<HealthSnapshot> = _health.asStateFlow()

    // When the current snapshot was published; cleared on every non-streaming status.
    private val _healthAt = MutableStateFlow<Long?>(null)
    val healthAt: StateFlow<Long?> = _healthAt.asStateFlow()

    // The last datapath facts; cleared on every non-streaming status.
    private val _facts = MutableStateFlow<DatapathFacts?>(null)
    internal val facts: StateFlow<DatapathFacts?> = _facts.asStateFlow()

    // The current session facts; cleared on every non-streaming status.
    private val _sessionFacts = MutableStateFlow<SessionFacts?>(null)
    val sessionFacts: StateFlow<SessionFacts?> = _sessionFacts.asStateFlow()

    private val _pqOn = MutableStateFlow(false)
    val pqOn: StateFlow<Boolean> = _pqOn.asStateFlow()

    private val _deviceHash = MutableStateFlow<String?>(null)
    val deviceHash: StateFlow<String?> = _deviceHash.asStateFlow()

    // The connect time of the current session, derived from [sessionFacts].
    private val _connectedSince = MutableStateFlow<Long?>(null)
    val connectedSinceEpochSeconds: StateFlow<Long?> = _connectedSince.asStateFlow()

    private val _liveTwoHopRelay = MutableStateFlow(false)
    /** Whether the live session runs over a two-hop relay. */
    val liveTwoHopRelay: StateFlow<Boolean> = _liveTwoHopRelay.asStateFlow()


    private val _liveEndpoint = MutableStateFlow<LiveEndpoint?>(null)
    val liveEndpoint: StateFlow<LiveEndpoint?> = _liveEndpoint.asStateFlow()

    // The settings the tunnel started with; cleared on every non-streaming status.
    private val _startedSettings = MutableStateFlow<TunnelSettings?>(null)
    val startedSettings: StateFlow<TunnelSettings?> = _startedSettings.asStateFlow()

    // [_routeAnswer] holds the route as answered; [_route] is that route drawn against
    // whether a route code is present.
    private val _route = MutableStateFlow<RouteLine?>(null)
    val route: StateFlow<RouteLine?> = _route.asStateFlow()
    private val _routeAnswer = MutableStateFlow<RouteLine?>(null)
    private val _routeCode = MutableStateFlow<String?>(null)
    val routeCode: StateFlow<String?> = _routeCode.asStateFlow()

    // The refused location paired with a better one, or null.
    private val _better = MutableStateFlow<Pair<String, String>?>(null)
    val better: StateFlow<Pair<String, String>?> = _better.asStateFlow()

    private val _repairAck = MutableStateFlow<RepairAcknowledgement?>(null)
    val repairAck: StateFlow<RepairAcknowledgement?> = _repairAck.asStateFlow()

    private val _status = MutableStateFlow(TunnelHostStatus.DISCONNECTED)
    val status: StateFlow<TunnelHostStatus> = _status.asStateFlow()

    private val healthMutationLock = Any()

    private val _lastFailure = MutableStateFlow<ReasonCode?>(null)
    val lastFailure: StateFlow<ReasonCode?> = _lastFailure.asStateFlow()

    // The most recent location asked for a connect.
    private val _lastLocation = MutableStateFlow<String?>(null)
    val lastLocation: StateFlow<String?> = _lastLocation.asStateFlow()

    private val hydrated = AtomicBoolean(false)
    // The store restored by [hydrate]; the suppression flag is also written back through it.
    @Volatile private var persistedStore: TunnelStore? = null
    // The hydration coroutine launched by [hydrate]. Null until [hydrate] runs.
    @Volatile private var hydrationJob: Job? = null
    // Hydration must not overwrite a value published in the meantime.
    private var failurePublished = false
    private var locationPublished = false
    private var suppressionPublished = false
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO,
    )

    // A shared flow (not state) so that a repeated identical refusal is still delivered.
    private val _startRefusals = MutableSharedFlow<ReasonCode>(extraBufferCapacity = 4)
    val startRefusals: SharedFlow<ReasonCode> = _startRefusals.asSharedFlow()

    private val _lastIssueFailure = MutableStateFlow<ReasonCode?>(null)
    val lastIssueFailure: StateFlow<ReasonCode?> = _lastIssueFailure.asStateFlow()

    private val _lastAccessMethod = MutableStateFlow<String?>(null)
    val lastAccessMethod: StateFlow<String?> = _lastAccessMethod.asStateFlow()

    // A refused location switch; cleared by [consumeSwitchRefused].
    private val _switchRefused = MutableStateFlow<ReasonCode?>(null)
    val switchRefused: StateFlow<ReasonCode?> = _switchRefused.asStateFlow()

    private val _recentVerdicts = MutableStateFlow<List<VerdictSnapshot>>(emptyList())
    val recentVerdicts: StateFlow<List<VerdictSnapshot>> = _recentVerdicts.asStateFlow()

    private val _carrierActive = MutableStateFlow(false)
    val carrierActive: StateFlow<Boolean> = _carrierActive.asStateFlow()

    /**
     * Both always-on values stay null until publishAlwaysOn first runs.
     */
    private val _isAlwaysOn = MutableStateFlow<Boolean?>(null) // null = not yet determined
    val isAlwaysOn: StateFlow<Boolean?> = _isAlwaysOn.asStateFlow()
    private val _isLockdownEnabled = MutableStateFlow<Boolean?>(null)
    val isLockdownEnabled: StateFlow<Boolean?> = _isLockdownEnabled.asStateFlow()

    // A user disconnect suppresses autoconnect; an explicit connect lifts it.
    private val autoConnectSuppressed = AtomicBoolean(false)
    // Serializes write-backs of [autoConnectSuppressed] to the store.
    private val suppressionWriteMutex = Mutex()

    internal fun publish(facts: DatapathFacts) {
        _facts.value = facts
    }

    internal fun publishPqOn(on: Boolean) { _pqOn.value = on }

    internal fun publishDeviceHash(hash: String) { _deviceHash.value = hash }

    /** Publishes the session facts together with the connect time they carry. */
    internal fun publish(facts: SessionFacts?) {
        _sessionFacts.value = facts
        // A null value clears both the session facts and the connect time.
        _connectedSince.value = facts?.startedAtEpochSeconds
    }

    internal fun publishLiveTwoHopRelay(twoHopRelay: Boolean) { _liveTwoHopRelay.value = twoHopRelay }

    internal fun publishLiveEndpoint(endpoint: LiveEndpoint?) { _liveEndpoint.value = endpoint }

    internal fun publishStarted(settings: TunnelSettings?) {
        _startedSettings.value = settings
    }

    internal fun publishRoute(route: RouteLine?) {
        _routeAnswer.value = route
        // A new answer drops any better-location pair, which belonged to the previous route.
        _route.value = route?.drawn(relayCarries = _routeCode.value != null)
        _better.value = null
    }

    /** Stores the route code and, on a change, redraws the route from the stored answer. */
    internal fun publishRouteCode(code: String?) {
        // An unchanged code returns early, so the route is not redrawn and collectors see no new
        // value.
        if (_routeCode.value == code) return
        _routeCode.value = code
        _route.value = _routeAnswer.value?.drawn(relayCarries = code != null)
    }

    internal fun publishBetter(
        refused: String,
        better: String?,
    ) {
        // A null better location clears the pair, not just the second half.
        _better.value = if (better != null) refused to better else null
    }

    internal fun publish(ack: RepairAck, atEpochSeconds: Long) {
        _repairAck.value = RepairAcknowledgement(ack, atEpochSeconds)
    }

    internal fun publish(snapshot: HealthSnapshot, atEpochSeconds: Long) {
        // The snapshot and its timestamp are published together.
        _health.value = snapshot
        _healthAt.value = atEpochSeconds
    }

    /** Publishes the host status; any status other than connected/reasserting clears the session state. */
    internal fun publish(status: TunnelHostStatus) {
        _status.value = status
        // Only connected and reasserting keep the session state. Health, the better-location pair,
        // the repair ack and the device hash survive every status change.
        if (status != TunnelHostStatus.CONNECTED && status != TunnelHostStatus.REASSERTING) {
            _healthAt.value = null
            _facts.value = null
            _sessionFacts.value = null
            _connectedSince.value = null
            _startedSettings.value = null
            _route.value = null
            _routeAnswer.value = null
            _routeCode.value = null
            _pqOn.value = false
            _liveTwoHopRelay.value = false
            _liveEndpoint.value = null
        }
    }

    /** Atomic health mutation: the read, transform and write are never interleaved. */
    internal fun mutate(
        atEpochSeconds: Long,
        body: (HealthSnapshot) -> HealthSnapshot,
    ) {
        // Holding the lock across read and write stops two concurrent mutate calls from both
        // transforming the same old snapshot and losing one update.
        synchronized(healthMutationLock) {
            publish(body(_health.value), atEpochSeconds)
        }
    }

    /** Restores the persisted state once per process, in the background. */
    fun hydrate(context: Context) {
        // Only the first call passes, so the store is opened and the hydration coroutine launched
        // once per process. Later calls return without waiting; callers that need the values use
        // awaitHydrated.
        if (!hydrated.compareAndSet(false, true)) return
        TunnelMesh.hydrate(context)
        // The store is kept before hydration starts, so a suppression change made from here on is
        // written back even while hydration is still running.
        val store = TunnelStore(sharedTunnelDataStore(context)).also { persistedStore = it }
        hydrationJob = scope.launch { hydrateFrom(store) }
    }

    /** Suspends until the coroutine launched by [hydrate] has completed; returns at once if there is none. */
    suspend fun awaitHydrated() {
        // If hydrate has not run yet, this returns at once, before any persisted value has been
        // applied.
        hydrationJob?.join()
    }

    /** Applies the persisted values unless a newer value was published meanwhile. */
    internal suspend fun hydrateFrom(store: TunnelStore) {
        val persistedFailure = store.lastFailure()?.code
        val persistedLocation = store.lastLocation()
        val persistedSuppression = store.autoConnectSuppressed()
        // The store reads happen before the lock because they suspend, and a suspend call cannot
        // sit inside a synchronized block. Each value is then applied only if no publish call set
        // its flag first, so a failure, location or suppression published while the reads ran is
        // kept over the older persisted one.
        synchronized(this) {
            if (!failurePublished) _lastFailure.value = persistedFailure
            if (!locationPublished) _lastLocation.value = persistedLocation
            if (!suppressionPublished) autoConnectSuppressed.set(persistedSuppression)
        }
    }

    internal fun publishFailure(code: ReasonCode?) {
        synchronized(this) {
            failurePublished = true
            _lastFailure.value = code
        }
        // The refusal is emitted outside the lock. With no collector it is dropped, and when four
        // emissions are already waiting on a slow collector, tryEmit fails and this one is lost.
        if (code != null) _startRefusals.tryEmit(code)
    }

    internal fun publishLastLocation(location: String?) {
        synchronized(this) {
            locationPublished = true
            _lastLocation.value = location
        }
    }

    internal fun publishLastIssueFailure(code: ReasonCode?) { _lastIssueFailure.value = code }

    internal fun publishLastAccessMethod(method: String) { _lastAccessMethod.value = method }

    internal fun publishSwitchRefused(code: ReasonCode?) {
        _switchRefused.value = code
        if (code != null) _startRefusals.tryEmit(code)
    }

    fun consumeSwitchRefused() {
        _switchRefused.value = null
    }

    /** Appends a verdict, keeping only the last [RECENT_VERDICTS]. */
    internal fun record(verdict: VerdictSnapshot) {
        // update retries on contention, so concurrent records are never lost. With 8 kept, the
        // ninth verdict pushes out the oldest.
        _recentVerdicts.update { (it + verdict).takeLast(RECENT_VERDICTS) }
    }

    internal fun publishCarrierActive(active: Boolean) { _carrierActive.value = active }

    internal fun publishAlwaysOn(alwaysOn: Boolean, lockdown: Boolean) {
        _isAlwaysOn.value = alwaysOn
        _isLockdownEnabled.value = lockdown
    }

    /**
     * Whether this start came from the system: true unless the intent names a component
     * of [packageName].
     */
    fun isSystemStart(intent: Intent?, packageName: String): Boolean =
        intent?.component == null || intent.component?.packageName != packageName

    /** Whether a user disconnect suppressed autoconnect. */
    fun isAutoConnectSuppressed(): Boolean = autoConnectSuppressed.get()

    internal fun clearAutoConnectSuppression() {
        synchronized(this) {
            // Setting the flag under the same monitor as hydrateFrom stops a slower hydration from
            // bringing back the persisted suppression.
            suppressionPublished = true
            autoConnectSuppressed.set(false)
            schedulePersistSuppression()
        }
    }

    internal fun markAutoConnectSuppressed() {
        synchronized(this) {
            suppressionPublished = true
            autoConnectSuppressed.set(true)
            schedulePersistSuppression()
        }
    }

    /** Writes the current suppression flag to the persisted store, if there is one. */
    private fun schedulePersistSuppression() {
        // Before hydrate has set a store, a suppression change stays in memory only and is never
        // persisted.
        val store = persistedStore ?: return
        scope.launch {
            // The flag is read inside the mutex when the write runs, not when it was scheduled.
            // Writes launched out of order therefore still leave the store holding the latest
            // flag.
            suppressionWriteMutex.withLock {
                store.setAutoConnectSuppressed(autoConnectSuppressed.get())
            }
        }
    }

    internal fun resetAutoConnectSuppressionPublishedForTest() {
        synchronized(this) {
            suppressionPublished = false
        }
    }

    internal fun setPersistedStoreForTest(store: TunnelStore?) {
        persistedStore = store
    }

    internal fun setHydrationJobForTest(job: Job?) {
        hydrationJob = job
    }

    fun connect(context: Context, location: String) {
        // An explicit connect lifts any prior user-disconnect suppression.
        clearAutoConnectSuppression()
        // Started as a foreground service, which must then call startForeground promptly.
        // Disconnect, mesh stop, repair and recheck use plain startService.
        context.startForegroundService(
            Intent(context, FvpnVpnService::class.java)
                .setAction(ACTION_CONNECT)
                .putExtra(EXTRA_LOCATION, location),
        )
    }

    fun startMesh(context: Context) {
        context.startForegroundService(
            Intent(context, FvpnVpnService::class.java).setAction(ACTION_MESH_START),
        )
    }

    fun stopMesh(context: Context) {
        context.startService(Intent(context, FvpnVpnService::class.java).setAction(ACTION_MESH_STOP))
    }

    /**
     * Signs out: when the tunnel is disconnected the account is wiped in this process,
     * otherwise the service is asked to sign out.
     */
    fun signOut(context: Context) {
        // When disconnected, no service may be running, so the account is wiped here. Using the
        // application context keeps the caller's context from being held by the background job.
        if (status.value == TunnelHostStatus.DISCONNECTED) {
            val appContext = context.applicationContext
            scope.launch {
                SessionFiles.of(appContext).wipeAccount(TunnelStore(sharedTunnelDataStore(appContext)))
            }
            return
        }
        context.startService(
            Intent(context, FvpnVpnService::class.java).setAction("com.seldafen.tunnel.action.SIGN_OUT"),
        )
    }

    fun discardCapture(context: Context) {
        SessionFiles.of(context).wipeCapture()
    }

    fun disconnect(context: Context) {
        // A user disconnect suppresses autoconnect.
        markAutoConnectSuppressed()
        // Suppression is marked before the service is asked to stop, so an autoconnect check made
        // in between already sees it.
        context.startService(Intent(context, FvpnVpnService::class.java).setAction(ACTION_DISCONNECT))
    }

    fun repairNow(context: Context) {
        context.startService(Intent(context, FvpnVpnService::class.java).setAction(ACTION_REPAIR_NOW))
    }

    fun recheck(context: Context) {
        context.startService(Intent(context, FvpnVpnService::class.java).setAction(ACTION_RECHECK))
    }
}

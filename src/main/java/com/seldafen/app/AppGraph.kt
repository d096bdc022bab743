package com.seldafen.app

import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.seldafen.app.account.AccountNumberStore
import com.seldafen.app.account.AccountRepository
import com.seldafen.app.account.ControlPlaneClient
import com.seldafen.app.account.DeviceApiClient
import com.seldafen.app.account.Entitlement
import com.seldafen.app.account.EntitlementStore
import com.seldafen.app.account.SubscriptionState
import com.seldafen.app.account.accountNumberDataStore
import com.seldafen.app.assistant.AskTranscriptStore
import com.seldafen.app.billing.AbsentPlayBillingPort
import com.seldafen.app.billing.AndroidPlayBillingPort
import com.seldafen.app.billing.BillingRepository
import com.seldafen.app.billing.GooglePlayBillingRail
import com.seldafen.app.billing.shownForSettle
import com.seldafen.app.connect.ConnectGraph
import com.seldafen.app.demo.demoControlPlane
import com.seldafen.app.devices.DevicesRepository
import com.seldafen.app.diag.ReportCarryOver
import com.seldafen.app.edition.Edition
import com.seldafen.app.locations.LocationSwitch
import com.seldafen.app.onboarding.OnboardingStore
import com.seldafen.app.paywall.MoneyCodeRouting
import com.seldafen.app.paywall.PaywallAutoShownStore
import com.seldafen.app.shell.AppSnapshot
import com.seldafen.app.shell.IntentRouter
import com.seldafen.app.shell.SelectedLocation
import com.seldafen.app.shell.SelectedLocationStore
import com.seldafen.core.state.TunnelState
import com.seldafen.core.wire.ConnectionState
import com.seldafen.tunnel.identity.LocationCatalog
import com.seldafen.tunnel.identity.TunnelCatalog
import com.seldafen.tunnel.identity.VoucherPrewarm
import com.seldafen.tunnel.service.TunnelRuntime
import com.seldafen.tunnel.service.TunnelSettingsGateway
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Process-wide graph.
 *
 * Owns the account, billing, location and tunnel stores and combines them
 * into one [AppSnapshot]. Background work runs in [scope].
 */
class AppGraph(context: Context) : ConnectGraph {
    private var catalogLastSuccess: Long? = null

    @Volatile
    private var inFlightResolve: Deferred<SelectedLocation>? = null

    private val appContext: Context = context.applicationContext

    /**
     * `SupervisorJob` keeps one failed child from cancelling its siblings. The handler only sees
     * `launch` failures; `async` failures stay in their `Deferred`.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + CoroutineExceptionHandler { _, _ ->
            // Failures in background jobs must not take the process down.
        },
    )

    /**
     * A non-null demo control plane replaces the device API for every repository built here.
     */
    private val controlPlane: ControlPlaneClient =
        demoControlPlane(appContext) ?: DeviceApiClient(appContext)
    val accountRepository = AccountRepository(controlPlane)
    val devicesRepository = DevicesRepository(controlPlane)
    private val accountNumberStore = AccountNumberStore(appContext.accountNumberDataStore())

    private val billingRail = GooglePlayBillingRail(controlPlane)
    /**
     * The settle callback reads `entitlementStore`, which is assigned later. It must not run
     * during this constructor, or it would see an uninitialised field.
     */
    val billingRepository = BillingRepository(
        if (Edition.isDirect) AbsentPlayBillingPort else AndroidPlayBillingPort(appContext),
        billingRail,
        !Edition.isDirect,
        { shownForSettle(entitlementStore.refresh(true)) },
    )
    /**
     * Built after `billingRepository` so that `onUnknownUidReset` refers to an already-assigned
     * repository.
     */
    val entitlementStore = EntitlementStore(
        controlPlane,
        onUnknownUidReset = { billingRepository.refreshOwnership() },
    )
    override val entitlement: StateFlow<Entitlement> = entitlementStore.entitlement

    /** The catalog bootstrap's result - emitted only on success. */
    private val _bootstrapCatalog = MutableStateFlow<LocationCatalog?>(null)
    val bootstrapCatalog: StateFlow<LocationCatalog?> = _bootstrapCatalog.asStateFlow()

    // Cached catalog first, otherwise a fresh fetch; failures leave the catalog unset.
    private val catalogBootstrap: Deferred<Unit> = scope.async {
        runCatching {
            TunnelCatalog.cached(appContext) ?: TunnelCatalog.refresh(appContext)
        }.onSuccess { _bootstrapCatalog.value = it }
        Unit
    }

    /** Sticky data-use consent; the boot jobs gate on it. */
    private val dataUseAccepted = MutableStateFlow(false)

    /** Deep-link router reading this graph's snapshot. */
    val router = IntentRouter(appContext, this)
    private val selectedLocationStore = SelectedLocationStore.forApp(appContext)

    private val pick = MutableStateFlow<Pick?>(null)
    private val lastConnected =
        TunnelRuntime.lastLocation.map { it?.let { id -> SelectedLocation(id, cityName(id)) } }
            .stateIn(scope, SharingStarted.Eagerly, null)
    /**
     * `status` only forces a re-emit on each tunnel status change; its value is not used.
     */
    private val selectedLocation = combine(
        pick,
        lastConnected,
        TunnelRuntime.status,
    ) { pick, last, _ ->
        // With no manual pick, fall back to the last connected city.
        pick?.location ?: last
    }

    /** Set while the location is being resolved; starts out true. */
    private val resolvingLocation = MutableStateFlow(true)
    private val locationState = combine(
        selectedLocation,
        pick,
        resolvingLocation,
    ) { selected, pending, resolving ->
        LocationState(selected, pending?.location, resolving)
    }

    val connectedSinceEpochSeconds = TunnelRuntime.connectedSinceEpochSeconds
    val pqOn = TunnelRuntime.pqOn

    /** The mid-session location switch in flight, or null when there is none. */
    private val _pendingSwitch = MutableStateFlow<LocationSwitch.Switch?>(null)
    private val pendingSwitch = _pendingSwitch.asStateFlow()
    private val switchPendingActive = _pendingSwitch.map { it != null }
        .stateIn(scope, SharingStarted.Eagerly, false)

    /** The tunnel's running location. */
    private val lastTunnelLocation = TunnelRuntime.lastLocation
    override val switchRefused = TunnelRuntime.switchRefused
    val lastIssueFailure = TunnelRuntime.lastIssueFailure

    /** Text of the current switch-refusal notice. */
    private val _switchRefusedNotice = MutableStateFlow<String?>(null)
    private val switchRefusedNotice = _switchRefusedNotice.asStateFlow()

    override val snapshot: StateFlow<AppSnapshot> = combine(
        combine(
            combine(
                TunnelRuntime.health,
                TunnelRuntime.healthAt,
                TunnelRuntime.status,
                TunnelRuntime.lastFailure,
                TunnelRuntime.liveEndpoint,
            ) { health, healthAt, status, lastFailure, liveEndpoint ->
                TunnelInputs(health, healthAt, status, lastFailure, liveEndpoint)
            },
            combine(
                TunnelSettingsGateway.settings(appContext),
                TunnelRuntime.startedSettings,
            ) { settings, started -> settings to started },
        ) { inputs, (settings, started) -> inputs.withSettings(settings, started) },
        locationState,
        dataUseAccepted,
        entitlementStore.entitlement,
        secondTicker(),
    ) { inputs, location, dataUse, entitlement, now ->
        val state = TunnelState.resolve(
            inputs.health,
            inputs.healthAt,
            inputs.status,
            inputs.lastFailure,
            now,
        )
        // Taken from what the tunnel has installed, so it can differ from the selected or chosen
        // location while a switch is pending.
        val connectedTo = inputs.health.installed?.let {
            SelectedLocation(it, cityName(it))
        }

        // With no entitlement snapshot yet, both the entitled flag and the renewing flag come out
        // false.
        AppSnapshot(
            state,
            inputs.health,
            inputs.status,
            location.selected,
            location.loading,
            inputs.health.recentCodes,
            dataUse,
            entitlement.tierOrNull,
            inputs.pendingReconnect,
            entitlement.offersUpgrade(),
            entitlement.isKnown,
            entitlement.snapshot?.entitled ?: false,
            entitlement.snapshot?.subscriptions?.any { it.state == SubscriptionState.RENEWING } ?: false,
            inputs.liveEndpoint,
            location.chosen,
            connectedTo,
            inputs.hopSetting,
        )
    }.stateIn(scope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS), AppSnapshot.EMPTY)

    /** Process-lifetime background jobs. */
    init {
        // Mirror the persisted consent into the in-memory flag.
        scope.launch {
            OnboardingStore.forApp(appContext)
                .dataUseAccepted
                .collect { dataUseAccepted.value = it }
        }
        scope.launch {
            // Read before waiting on the in-memory flag, so a user who consents during this
            // session gets the voucher prewarm below and one who had already consented does not.
            val consented = OnboardingStore.forApp(appContext)
                .dataUseAccepted
                .first()

            // Suspends until consent turns true, which may be at once. `consented` was read before
            // this wait, so it keeps the value seen at launch.
            dataUseAccepted.first { it }

            // The catalog bootstrap first, then /me.
            catalogBootstrap.await()
            entitlementStore.refresh()
            // Voucher prewarm only when consent was not yet given at launch.
            if (!consented) VoucherPrewarm.run(appContext)
        }
        // Hand off a carried-over report once data use is accepted.
        scope.launch {
            dataUseAccepted.first { it }
            ReportCarryOver.handOff(appContext)
        }

        TunnelCatalog.startNetworkObserver(appContext)

        // Track foreground state; on return, refresh and recheck a live tunnel.
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                TunnelRuntime.appInForeground = true
                // Set on every start, before the catalog work launched below, so that work runs
                // with the engine already marked foreground.
                TunnelCatalog.setEngineForeground(appContext, true)
                // One coroutine, so re-engagement only starts once the foreground refresh has
                // returned.
                scope.launch {
                    TunnelCatalog.refreshInForeground(appContext)
                    TunnelCatalog.onForegroundReengage(appContext)
                }
                scope.launch { TunnelCatalog.sendPendingReport(appContext) }
                // Recheck a connected tunnel on return to the foreground.
                if (TunnelRuntime.connectedSinceEpochSeconds.value != null) {
                    TunnelRuntime.recheck(appContext)
                }
            }

            override fun onStop(owner: LifecycleOwner) {
                TunnelRuntime.appInForeground = false
                TunnelCatalog.setEngineForeground(appContext, false)
            }
        })

        // Restore the saved location or resolve a new one.
        scope.launch {
            restoreOrResolveSelection()
        }
        // Warm the tunnel runtime up on IO, then keep its health collected.
        scope.launch {
            withContext(Dispatchers.IO) { TunnelRuntime.warmUp(appContext) }
            // Collects forever and discards values. This keeps `health` collected for the life of
            // the scope, and this coroutine never returns.
            TunnelRuntime.health.collect { }
        }
        // React to connection state changes across snapshots.
        scope.launch {
            // The first distinct state, including the one from `AppSnapshot.EMPTY`, only records
            // `previous`. Every later change of connection state clears the pending switch.
            var previous: ConnectionState? = null
            // This collector runs for the scope's lifetime, so `snapshot` keeps a subscriber and
            // the `WhileSubscribed` timeout does not stop it while this job is alive.
            snapshot
                .map { it.connectionState }
                .distinctUntilChanged()
                .collect { state ->
                    if (previous != null) _pendingSwitch.value = null
                    previous = state
                }
        }
    }

    /**
     * Declared after `init`, so these are assigned only after the init block has run; code in
     * `init` must not read them.
     */
    private val askTranscriptStore = AskTranscriptStore.forApp(appContext)
    private val autoShownStore = PaywallAutoShownStore.forApp(appContext)
    private val meRefresh = MoneyCodeRouting.SingleFlight(scope) {
        entitlementStore.refresh(true)
    }

    private companion object {
        /**
         * How long `snapshot` stays active after its last subscriber leaves: 5 000 ms.
         */
        const val STOP_TIMEOUT_MILLIS = 5_000L
    }
}

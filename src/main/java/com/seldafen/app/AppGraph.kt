package com.seldafen.app

import android.content.Context
import android.os.Build
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.seldafen.app.account.AccountNumber
import com.seldafen.app.account.AccountNumberStore
import com.seldafen.app.account.AccountRepository
import com.seldafen.app.account.AccountViewModel
import com.seldafen.app.account.ControlPlaneClient
import com.seldafen.app.account.DeviceApiClient
import com.seldafen.app.account.Entitlement
import com.seldafen.app.account.EntitlementStore
import com.seldafen.app.account.SubscriptionState
import com.seldafen.app.account.accountNumberDataStore
import com.seldafen.app.account.ip.IpController
import com.seldafen.app.account.ip.IpLeave
import com.seldafen.app.account.ip.IpOfferEdition
import com.seldafen.app.account.ip.IpPortImpl
import com.seldafen.app.account.ip.IpViewModel
import com.seldafen.app.account.ip.isIpChoice
import com.seldafen.app.assistant.ASK_ANDROID_ACTIONS
import com.seldafen.app.assistant.ASK_ANDROID_CAPS
import com.seldafen.app.assistant.AskActionExecutor
import com.seldafen.app.assistant.AskClient
import com.seldafen.app.assistant.AskClientInfo
import com.seldafen.app.assistant.AskPlatform
import com.seldafen.app.assistant.AskSurface
import com.seldafen.app.assistant.AskTranscriptStore
import com.seldafen.app.assistant.AskViewModel
import com.seldafen.app.billing.AbsentPlayBillingPort
import com.seldafen.app.billing.AndroidPlayBillingPort
import com.seldafen.app.billing.BillingRepository
import com.seldafen.app.billing.GooglePlayBillingRail
import com.seldafen.app.billing.policyOrNull
import com.seldafen.app.billing.shownForSettle
import com.seldafen.app.billing.web.webCheckoutFor
import com.seldafen.app.connect.ConnectGraph
import com.seldafen.app.connect.ConnectGuard
import com.seldafen.app.connect.GuardVerdict
import com.seldafen.app.connect.MoneyCodeRouter
import com.seldafen.app.demo.demoControlPlane
import com.seldafen.app.devices.DeviceAddressesReader
import com.seldafen.app.devices.DevicesRepository
import com.seldafen.app.devices.DevicesViewModel
import com.seldafen.app.diag.ReportCarryOver
import com.seldafen.app.diag.TunnelSupportTicketMinter
import com.seldafen.app.edition.Edition
import com.seldafen.app.l10n.AppLanguage
import com.seldafen.app.locations.LocationSwitch
import com.seldafen.app.locations.SMART_LOCATION_ID
import com.seldafen.app.locations.smartSelectedLocation
import com.seldafen.app.locations.SwitchCall
import com.seldafen.app.onboarding.FirstRun
import com.seldafen.app.onboarding.OnboardingStore
import com.seldafen.app.paywall.MoneyCodeRouting
import com.seldafen.app.paywall.PaywallAutoShownStore
import com.seldafen.app.paywall.PaywallRestore
import com.seldafen.app.paywall.PaywallRouting
import com.seldafen.app.paywall.PaywallViewModel
import com.seldafen.app.paywall.Upsell
import com.seldafen.app.paywall.UpsellCenter
import com.seldafen.app.shell.Action
import com.seldafen.app.shell.AppSnapshot
import com.seldafen.app.shell.IntentRouter
import com.seldafen.app.shell.SelectedLocation
import com.seldafen.app.shell.SelectedLocationStore
import com.seldafen.app.tile.connectOrRequestConsent
import com.seldafen.core.state.HealthSnapshot
import com.seldafen.core.state.TunnelHostStatus
import com.seldafen.core.state.TunnelState
import com.seldafen.core.wire.ConnectionState
import com.seldafen.core.wire.HopSetting
import com.seldafen.core.wire.ReasonCode
import com.seldafen.core.wire.Tier
import com.seldafen.core.wire.TunnelSettings
import com.seldafen.tunnel.identity.AccountWipe
import com.seldafen.tunnel.identity.LocationCatalog
import com.seldafen.tunnel.identity.LocationChoice
import com.seldafen.tunnel.identity.TunnelCatalog
import com.seldafen.tunnel.identity.VoucherPrewarm
import com.seldafen.tunnel.mesh.TunnelMesh
import com.seldafen.tunnel.service.LiveEndpoint
import com.seldafen.tunnel.service.TunnelRuntime
import com.seldafen.tunnel.service.TunnelSettingsGateway
import java.io.IOException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Process-wide graph.
 *
 * Owns the account, billing, location and tunnel stores and combines them
 * into one [AppSnapshot]. Background work runs in [scope].
 */
class AppGraph(context: Context) : ConnectGraph {
    internal var catalogLastSuccess: Long? = null

    /** The running default-location resolution, shared by concurrent callers. */
    @Volatile
    private var inFlightResolve: Deferred<SelectedLocation?>? = null

    internal val appContext: Context = context.applicationContext

    /**
     * `SupervisorJob` keeps one failed child from cancelling its siblings. The handler only sees
     * `launch` failures; `async` failures stay in their `Deferred`.
     */
    private val scope = CoroutineScope(
        // Failures in background jobs must not take the process down.
        SupervisorJob() + Dispatchers.Default + AppGraphExceptionHandler(CoroutineExceptionHandler),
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
    val billingRepository: BillingRepository = BillingRepository(
        if (Edition.isDirect) AbsentPlayBillingPort else AndroidPlayBillingPort(appContext),
        billingRail,
        !Edition.isDirect,
        { entitlementStore.refresh(true).shownForSettle() },
    )
    /**
     * Built after `billingRepository` so that `restoreBillingBeforeFirstFetch` refers to an
     * already-assigned repository.
     */
    val entitlementStore: EntitlementStore = EntitlementStore(
        controlPlane,
        restoreBillingBeforeFirstFetch = { billingRepository.refreshOwnership() },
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
    internal val dataUseAccepted = MutableStateFlow(false)

    /** Deep-link router reading this graph's snapshot. */
    override val router = IntentRouter(appContext, this)
    private val selectedLocationStore = SelectedLocationStore.forApp(appContext)

    /** The in-memory pick; a [Pick] holding no location means the selection was cleared. */
    private val pick = MutableStateFlow<Pick?>(null)

    /** The most recently connected location; used when nothing has been picked. */
    val lastConnected: StateFlow<SelectedLocation?> =
        LocationMapFlow(TunnelRuntime.lastLocation, this)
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

    /** Set while the location is being resolved; starts out true. [awaitSettledSelection] waits on it. */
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
    override val pendingSwitch: StateFlow<LocationSwitch.Switch?> = _pendingSwitch.asStateFlow()
    private val switchPendingActive = SwitchPresenceFlow(_pendingSwitch)
        .stateIn(scope, SharingStarted.Eagerly, false)

    /** The tunnel's running location. */
    override val lastTunnelLocation: StateFlow<String?> = TunnelRuntime.lastLocation
    override val switchRefused = TunnelRuntime.switchRefused
    val lastIssueFailure = TunnelRuntime.lastIssueFailure

    /** Text of the current switch-refusal notice, set via [setSwitchRefusedNotice]. */
    private val _switchRefusedNotice = MutableStateFlow<String?>(null)
    override val switchRefusedNotice: StateFlow<String?> = _switchRefusedNotice.asStateFlow()

    override val snapshot: StateFlow<AppSnapshot> = combine(
        combine(
            combine(
                TunnelRuntime.health,
                TunnelRuntime.healthAt,
                TunnelRuntime.status,
                TunnelRuntime.lastFailure,
                TunnelRuntime.liveEndpoint,
            ) { health, healthAt, status, lastFailure, liveEndpoint ->
                TunnelInputs(health, healthAt, status, lastFailure, liveEndpoint = liveEndpoint)
            },
            combine(
                TunnelSettingsGateway.settings(appContext),
                TunnelRuntime.startedSettings,
            ) { settings, started -> settings to started },
        ) { inputs, (settings, started) -> pendingTunnelInputs(inputs, pendingSettings(settings, started)) },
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
                .collect(DataUseAcceptedCollector(this@AppGraph))
        }
        scope.launch {
            // Read before waiting on the in-memory flag, so a user who consents during this
            // session gets the voucher prewarm below and one who had already consented does not.
            val consented = OnboardingStore.forApp(appContext)
                .dataUseAccepted
                .first()

            // Suspends until consent turns true, which may be at once. `consented` was read before
            // this wait, so it keeps the value seen at launch.
            dataUseAccepted.first { FirstFlagPassThrough()(it) }

            // The catalog bootstrap first, then /me.
            catalogBootstrap.await()
            entitlementStore.refresh()
            // Voucher prewarm only when consent was not yet given at launch.
            if (!consented) VoucherPrewarm.run(appContext)
        }
        // Hand off a carried-over report once data use is accepted.
        scope.launch {
            dataUseAccepted.first { SecondFlagPassThrough()(it) }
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
                    CatalogRefreshAction(this@AppGraph)(this)
                    ForegroundRefresh(this@AppGraph)(this)
                }
                scope.launch { ReportCarryOver.handOff(appContext) }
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
        // Warm the tunnel runtime up on IO, then record every health snapshot in the history.
        scope.launch {
            withContext(Dispatchers.IO) {
                TunnelRuntime.hydrate(appContext)
                AttachHealthHistory(this@AppGraph)(this)
            }
            // Collects for the life of the scope, so this coroutine never returns.
            TunnelRuntime.health.collect(HealthSnapshotSink)
        }
        // React to connection state changes across snapshots.
        scope.launch {
            // The first distinct state, including the one from `AppSnapshot.EMPTY`, only records
            // `previous`. Every later change of connection state clears the pending switch.
            var previous: ConnectionState? = null
            // This collector runs for the scope's lifetime, so `snapshot` keeps a subscriber and
            // the `WhileSubscribed` timeout does not stop it while this job is alive.
            ConnectionStateFlow(snapshot)
                .distinctUntilChanged()
                .collect { state ->
                    if (previous != null) _pendingSwitch.value = null
                    previous = state
                }
        }
        // Each time the connection has just come up, re-read the entitlement past its cache.
        scope.launch {
            ConnectionStateFlow(snapshot)
                .distinctUntilChanged()
                .collect(ConnectionStateCollector(this@AppGraph))
        }
    }

    /**
     * Declared after `init`, so these are assigned only after the init block has run; code in
     * `init` must not read them.
     */
    private val askTranscriptStore = AskTranscriptStore.forApp(appContext)
    private val autoShownStore = PaywallAutoShownStore.forApp(appContext)
    internal val meRefresh = MoneyCodeRouting.SingleFlight(scope) {
        entitlementStore.refresh(true)
    }

    // ------------------------------------------------------------ connect guard

    override suspend fun awaitCatalogBootstrap() {
        // If the bootstrap failed or was cancelled, await rethrows that failure here.
        catalogBootstrap.await()
    }

    /**
     * Decides whether [location] may connect for the current tier. Without a tier the answer is
     * always [GuardVerdict.Connect]; Smart is judged without a catalog entry.
     */
    override suspend fun connectGuard(location: SelectedLocation): GuardVerdict {
        val tier = entitlementStore.entitlement.value.tierOrNull
            ?: return GuardVerdict.Connect

        // Smart gets no catalog lookup, so it is judged with row = null even when a cached
        // catalog exists.
        if (location.id == "smart") {
            return ConnectGuard.ask(
                consent = FirstRun.mayProceed(OnboardingStore.lastAccepted),
                chosenId = location.id,
                row = null,
                tier = tier,
            )
        }
        // row is null both when no catalog is cached and when the id is absent from it;
        // ConnectGuard.ask receives the two cases the same way.
        val found = TunnelCatalog.cached(appContext)?.locations?.firstOrNull { it.id == location.id }

        return ConnectGuard.ask(
            consent = FirstRun.mayProceed(OnboardingStore.lastAccepted),
            chosenId = location.id,
            row = found,
            tier = tier,
        )
    }

    /** Like [connectGuard], but a locked verdict is read again after one entitlement refresh. */
    suspend fun connectGuardAfterRead(location: SelectedLocation): GuardVerdict {
        val immediate = connectGuard(location)
        // Only a locked verdict costs a refresh; Connect and Choose are returned from the first
        // read unchanged.
        if (immediate !is GuardVerdict.Locked) {
            return immediate
        }
        // The entitlement is captured before the refresh and handed to MoneyCodeRouting.refreshed,
        // so the second guard call reads whatever the refresh stored.
        val asOf = entitlementStore.entitlement.value
        MoneyCodeRouting.refreshed(asOf) { meRefresh.join().await() }
        return connectGuard(location)
    }

    /**
     * The boolean form of [connectGuardAfterRead]. A locked location raises its upsell; connecting
     * proceeds only when no upsell could be raised.
     */
    suspend fun mayConnect(location: SelectedLocation): Boolean = when (val guard = connectGuardAfterRead(location)) {
        // Choose neither connects nor raises an upsell.
        GuardVerdict.Choose -> false
        is GuardVerdict.Locked -> !offerLockedLocation(guard)
        else -> true
    }

    /**
     * Refreshes entitlement and store ownership, then raises the premium lock. Returns whether an
     * upsell was raised.
     */
    override suspend fun offerLockedLocation(locked: GuardVerdict.Locked): Boolean {
        val entitlement = MoneyCodeRouting.refreshed(entitlementStore.entitlement.value) {
            meRefresh.join().await()
        }
        // Ownership is refreshed on every call, after the entitlement refresh, so the upsell sees
        // both current values.
        val ownership = billingRepository.refreshOwnership()
        val upsell = Upsell.tierLocked(
            entitlement,
            ownership,
            locked.locationName,
            locked.minTier,
            locked.freeSmart,
        ) ?: return false
        UpsellCenter.raise(upsell)
        return true
    }

    override suspend fun useSmartRouting() {
        // Best-effort: an I/O failure while saving the settings is ignored.
        try {
            TunnelSettingsGateway.update(appContext, ::useSmartRoutingSettings)
        } catch (e: IOException) {
        }
    }

    // ------------------------------------------------------------ selection restore

    private suspend fun restoreOrResolveSelection() {
        try {
        // Restore the stored id if it is "smart" or still offered by the cached
        // catalog (unknown while no catalog is cached, and then kept), unless something was
        // picked meanwhile.
        val storedId = selectedLocationStore.restorable { id ->
            if (id == "smart") true
            else TunnelCatalog.cached(appContext)?.locations?.any { it.id == id } ?: true
        }
        // A Pick(null) left by a clear is non-null here, so a stored id never overrides a clear
        // made during startup.
        if (storedId != null && pick.value == null) {
            pick.value = Pick(if (storedId == SMART_LOCATION_ID) smartSelectedLocation() else SelectedLocation(storedId, cityName(storedId)))
            return
        }

        // Never let the default overwrite an existing pick or last-connected location.
        if (pick.value != null || lastConnected.value != null) return

        val resolved = resolveDefaultLocation()
        // Re-check after the await: a concurrent setSelectedLocation may have
        // landed while we waited, and that explicit selection must win.
        if (resolved != null && pick.value == null && lastConnected.value == null) {
            // Route through the setter so the pick is also persisted.
            setSelectedLocation(resolved)
        }
        } finally {
            // Lowered on every exit, including the early returns and exceptions, so
            // awaitSettledSelection is never left waiting.
            resolvingLocation.value = false
        }
    }

    // ------------------------------------------------------------ selection API

    override fun updatePendingSwitch(s: LocationSwitch.Switch?) {
        _pendingSwitch.value = s
    }

    override fun consumeSwitchRefused() {
        TunnelRuntime.consumeSwitchRefused()
    }

    override fun setSwitchRefusedNotice(text: String?) {
        _switchRefusedNotice.value = text
    }

    override fun selectedLocationValue(): SelectedLocation? {
        val value = pick.value
        // A Pick holding null is a cleared selection and yields null; lastConnected is used only
        // when nothing was ever picked.
        return if (value != null) value.location else lastConnected.value
    }

    /** The selected location id while the connection is up, else null. */
    fun activeChoice(): String? =
        selectedLocationValue()?.id?.takeIf { snapshot.value.connection.isUp }

    /** The selection once [resolvingLocation] has settled. */
    suspend fun awaitSettledSelection(): SelectedLocation? {
        resolvingLocation.first { !it }
        return selectedLocationValue()
    }

    /**
     * Persist an explicit server selection and reflect it in-memory.
     *
     * `setSelectedLocation` is the user-intent signal: the
     * already-resolved guard checks `pick.value` so this explicit
     * selection always takes precedence over the background resolver.
     */
    override fun setSelectedLocation(location: SelectedLocation) {
        // The in-memory pick is set synchronously before the store write is launched, so readers
        // and the resolver guards see it at once.
        pick.value = Pick(location)
        scope.launch {
            selectedLocationStore.setSelectedLocationId(location.id)
        }
    }

    /** Drops the selection, in memory and in the store. */
    override fun clearSelectedLocation() {
        // Stores Pick(null) rather than null, so the restore and default-resolution guards treat
        // the clear as a decision and do not refill it.
        pick.value = Pick(null)
        scope.launch {
            selectedLocationStore.clear()
        }
    }

    /** Resolves the default location, joining a resolution that is still running. */
    override suspend fun resolveDefaultLocation(): SelectedLocation? {
        // Only a still-running resolution is joined; once it has completed, the next call starts a
        // fresh one instead of reusing the old result.
        val cached = inFlightResolve
        if (cached != null && cached.isActive) {
            return cached.await()
        }
        val deferred = scope.async {
            // runCatching also catches CancellationException, so it is rethrown below; otherwise a
            // cancelled resolve would be reported and replaced by the fallback.
            runCatching { resolveDefaultSelection() }.getOrElse { e ->
                if (e is kotlinx.coroutines.CancellationException) throw e
                Timber.w(e, "AppGraph: default location resolve failed")
                // Keep the fallback while the scope is still active.
                if (scope.isActive) fallbackDefaultLocation else null
            }
        }
        // Published before awaiting, so callers arriving during the resolve join this deferred
        // rather than starting another.
        inFlightResolve = deferred
        return deferred.await()
    }

    override suspend fun retryLocationResolution(): SelectedLocation? {
        // An existing pick or last-connected location wins; otherwise resolve
        // the default, raising resolvingLocation meanwhile.
        if (pick.value != null || lastConnected.value != null) return selectedLocationValue()
        resolvingLocation.value = true
        try {
            // A null result leaves the selection unchanged; resolvingLocation is still lowered by
            // the finally.
            val resolved = resolveDefaultLocation() ?: return null
            // Re-checked after the await, because an explicit selection made meanwhile must win
            // over the resolved default.
            if (pick.value == null && lastConnected.value == null) {
                setSelectedLocation(resolved)
            }
            return selectedLocationValue()
        } finally {
            resolvingLocation.value = false
        }
    }

    // ------------------------------------------------------------ switch staging

    /** Stages a switch from [from] to [to] as the pending switch. */
    fun beginLocationSwitch(from: SelectedLocation, to: SelectedLocation, nowEpochSeconds: Long) {
        _pendingSwitch.value = SwitchCall.pick(_pendingSwitch.value, from, to, nowEpochSeconds)
    }

    // ------------------------------------------------------------ view-model factories
    // Every factory call returns a new instance, so callers own its lifetime.

    /**
     * Each wipe and stop step is passed as a lambda, so nothing is cleared until the view model
     * runs it.
     */
    fun accountViewModel(): AccountViewModel =
        AccountViewModel(
            entitlementStore = entitlementStore,
            repository = accountRepository,
            numberStore = accountNumberStore,
            restoreState = billingRepository.restoreState,
            dataUseAccepted = dataUseAccepted,
            wipeCarrierMemory = {
                TunnelSettingsGateway.wipeCarrierMemory(
                    appContext,
                )
            },
            leaveMesh = { TunnelMesh.leave() },
            wipeVouchers = { AccountWipe.vouchers(appContext) },
            wipeIp = { AccountWipe.ip(appContext) },
            prepareIpRelease = { IpLeave.prepare(appContext) },
            clearAskTranscript = { askTranscriptStore.wipe() },
            endSession = { TunnelRuntime.signOut(appContext) },
            performRestore = { PaywallRestore.perform(billingRepository, entitlementStore) },
            supportMinter = TunnelSupportTicketMinter(appContext),
        )

    fun ipViewModel(): IpViewModel {
        // The same offer instance goes to both the port and the view model, so both see one offer
        // state.
        val offer = IpOfferEdition.create(controlPlane, entitlementStore)
        val port =
            IpPortImpl(
                appContext,
                entitlementStore,
                offer,
                activeChoice = activeChoiceOf(),
            )
        val controller =
            IpController(port) {
                // Reconnect while the tunnel is up on a selected IP-choice location.
                val selected = selectedLocationValue()
                // When the tunnel is down, nothing is selected, or the location isn't an IP-choice
                // one, the callback does nothing; isIpChoice runs only after the null check.
                if (snapshot.value.connection.isUp &&
                    selected != null &&
                    isIpChoice(selected.id)
                ) {
                    router.perform(Action.Connect(selected))
                }
            }
        return IpViewModel(controller, offer)
    }

    fun paywallViewModel(
        reasonArg: String? = null,
        locationName: String? = null,
    ): PaywallViewModel {
        // The carried upsell state is handed on only for the "payment" and "unconfirmed" reasons.
        val carryForPaywall = UpsellCenter.carryForPaywall
        // A null reasonArg or any other string passes null, so only those two reasons see the
        // carried state.
        val carry = if (reasonArg == "payment" || reasonArg == "unconfirmed") carryForPaywall else null
        // Checkout and policy are lambdas, so the control plane is called only when the view model
        // invokes them.
        return PaywallViewModel(
            billingRepository = billingRepository,
            entitlementStore = entitlementStore,
            reasonArg = reasonArg,
            locationName = locationName,
            carry = carry,
            webCheckoutFactory = { scope ->
                webCheckoutFor(appContext, controlPlane, entitlementStore, scope)
            },
            policyProvider = {
                policyOrNull { clientPolicy(appContext) }
            },
        )
    }

    // Builds the Ask assistant view model wired to the tunnel, catalog, billing and account state.
    fun askViewModel(entry: String): AskViewModel {
        // Each call builds a fresh client and executor, while the transcript store stays shared,
        // so separate view models see the same transcript.
        return AskViewModel(
            askClient = AskClient(controlPlane, askTranscriptStore),
            actionExecutor =
                AskActionExecutor(
                    actionDispatcher = router,
                    billingRepository = billingRepository,
                    catalogProvider = { TunnelCatalog.cached(appContext) ?: TunnelCatalog.refresh(appContext) },
                    tierProvider = { entitlementStore.entitlement.value.tierOrNull ?: Tier.FREE },
                    settingsUpdate = { transform -> TunnelSettingsGateway.update(appContext, transform) },
                    randomPickProvider = { tier -> LocationChoice.random(appContext, tier) },
                    selectedLocationProvider = { awaitCatalogBootstrap(); selectedLocationValue() ?: retryLocationResolution() },
                    connector = { loc -> connectOrRequestConsent(appContext, router, loc, ConnectGuardRef(this@AppGraph)) },
                    awaitConnected = ::awaitStartStatus,
                    isConnected = { TunnelRuntime.status.value == TunnelHostStatus.CONNECTED },
                    // Start refusals answer a started connect.
                    pickAnswers = TunnelRuntime.startRefusals,
                ),
            transcriptStore = askTranscriptStore,
            clientInfo = ::askClientInfo,
            snapshotProvider = { snapshot.value },
            accountNumberProvider = {
                val stored = accountNumberStore.load()
                val account = entitlementStore.entitlement.value.snapshot?.account
                // Only a linked account's last four digits can rule out the stored number.
                val linkedLast4 = account?.accountIdLast4?.takeIf { account.linked }
                if (stored != null) {
                    // A stored number is withheld when a linked account reports different last
                    // four digits, so the assistant never sees a number from another account. An
                    // unlinked account or missing digits leaves the stored number in use.
                    if (linkedLast4 != null && AccountNumber.last4(stored) != linkedLast4) null else stored
                } else {
                    // With nothing stored there is no number to offer, whatever the entitlement
                    // holds.
                    null
                }
            },
            contextBuilder = { AskContextBuilder(entry, this@AppGraph).create() },
            diagProvider = {
                withContext(Dispatchers.IO) { AskDiagSnapshotProvider(this@AppGraph).load() }
            },
            settingsFlow = TunnelSettingsGateway.settings(appContext),
        )
    }

    /**
     * Smallest width does not change on rotation, so a device stays on one side of the 600dp
     * threshold in both orientations.
     */
    fun isTabletWidth() = appContext.resources.configuration.smallestScreenWidthDp >= 600

    /** Describes this app client (surface, platform, versions, locale, actions, capabilities) to the assistant. */
    internal fun askClientInfo(): AskClientInfo =
        AskClientInfo(
            surface = AskSurface.APP,
            platform = AskPlatform.ANDROID,
            appVersion = runCatching {
                // The lookup can throw or return a null versionName. Either case reports
                // "unknown".
                appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName
            }.getOrNull() ?: "unknown",
            osVersion = Build.VERSION.RELEASE ?: "unknown",
            locale = AppLanguage.uiLocale(),
            null,
            2,
            actions = ASK_ANDROID_ACTIONS,
            caps = ASK_ANDROID_CAPS,
        )

    // ------------------------------------------------------------ upsell

    /**
     * Raises the one eligible automatic paywall when the app resumes to a last failure reason code.
     */
    fun raiseAutomaticUpsellOnResume() {
        // Nothing is launched unless the tunnel has recorded a last failure code.
        val code = TunnelRuntime.lastFailure.value ?: return
        scope.launch {
            val entitlement = entitlementStore.entitlement.value
            val selected = selectedLocationValue()?.displayName
            val minTier = selectedLocationMinTier()
            // The reason is taken from the cached entitlement. If no reason applies, nothing is
            // refreshed or raised.
            val reason = Upsell.reasonForCode(
                entitlement, code, selected, TunnelRuntime.lastIssueFailure.value, minTier
            ) ?: return@launch
            // The current time is passed in whole epoch seconds. A null key means this failure
            // gets no automatic paywall.
            val key = PaywallRouting.autoKey(
                code, reason, entitlement.snapshot, System.currentTimeMillis() / 1000
            ) ?: return@launch
            val previous = autoShownStore.read()
            // The same automatic paywall is not raised twice. The stored key is compared before
            // any entitlement or billing refresh, so a repeat costs no network calls.
            if (key == previous) return@launch
            // The upsell is rebuilt from the refreshed entitlement and ownership, which can differ
            // from the cached state used to compute the key.
            val synced = MoneyCodeRouting.refreshed(entitlement) {
                meRefresh.join().await()
            }
            val ownership = billingRepository.refreshOwnership()
            val upsell = Upsell.forCode(
                synced,
                ownership,
                code,
                selected,
                TunnelRuntime.lastIssueFailure.value,
                minTier
            )
            val decision = UpsellCenter.raiseAutomaticOnce(upsell, key, previous)
            // The key is stored only when the paywall actually fired. A suppressed raise can then
            // fire on a later resume.
            if (decision.fired) decision.key?.let { autoShownStore.write(it) }
        }
    }

    /**
     * Builds the devices settings view model from the devices and account collaborators.
     */
    fun devicesViewModel(): DevicesViewModel =
        DevicesViewModel(
            repository = devicesRepository,
            accountRepository = accountRepository,
            entitlementStore = entitlementStore,
            ownTunnelStatus = TunnelRuntime.status,
            dataUseAccepted = dataUseAccepted,
            addressesReader = DeviceAddressesReader(appContext),
            switchPending = switchPendingActive,
        )

    /**
     * Offers the upsell built from the refreshed entitlement and the store ownership check.
     */
    fun offerUpgrade(build: (snapshot: Entitlement, ownership: Boolean?) -> Upsell?) {
        scope.launch {
            // The refresh runs on each offer, so the upsell reflects current entitlement and store
            // ownership rather than the cached value.
            val refreshed = MoneyCodeRouting.refreshed(entitlementStore.entitlement.value) {
                meRefresh.join().await()
            }
            val ownership = billingRepository.refreshOwnership()
            UpsellCenter.raise(build(refreshed, ownership))
        }
    }

    /** Offers the upsell matching [code] via [offerUpgrade]. */
    fun offerForCode(
        code: ReasonCode,
        locationName: String? = selectedLocationValue()?.displayName,
        withSelectedFloor: Boolean = true,
    ) {
        scope.launch {
            // With withSelectedFloor false, no minimum tier from the selected location is applied.
            val floor = if (withSelectedFloor) selectedLocationMinTier() else null
            offerUpgrade { snapshot, ownership ->
                Upsell.forCode(
                    snapshot,
                    ownership,
                    code,
                    locationName,
                    TunnelRuntime.lastIssueFailure.value,
                    floor
                )
            }
        }
    }

    // Routes a money code to an upsell offer, re-checked against the live
    // entitlement and the selected location; returns whether the offer opened.
    fun realMoneyCodeRouter(): MoneyCodeRouter = MoneyCodeRouter { code ->
        val ent = entitlementStore.entitlement.value
        // The city is read once, so the reason and the offer both use the same selection.
        val city = selectedLocationValue()?.displayName
        val reason = Upsell.reasonForCode(ent, code, city, TunnelRuntime.lastIssueFailure.value)
        val opens = MoneyCodeRouting.routerOpens(ent, reason)
        // The offer is opened only when routing allows it, and the same flag is returned to the
        // caller.
        if (opens) offerForCode(code, city)
        opens
    }

    // ------------------------------------------------------------ helpers

    /** The default when resolving one fails: Smart, labelled by its id. */
    private val fallbackDefaultLocation: SelectedLocation
        get() = SelectedLocation(SMART_LOCATION_ID, SMART_LOCATION_ID)

    // The selected location's minTier from the cached catalog. Null when no
    // location is selected, it isn't listed, or the lookup fails.
    internal suspend fun selectedLocationMinTier(): Tier? {
        // With nothing selected, the catalog is never read.
        val id = selectedLocationValue()?.id ?: return null
        // Any exception while loading or searching the catalog yields null instead of propagating.
        return runCatching {
            TunnelCatalog.cached(appContext)?.locations?.firstOrNull { it.id == id }?.minTier
        }.getOrNull()
    }

    // Resolve a catalog location_id to its city name. Falls back to the raw id
    // when the catalog is absent or fails to load, lists no match, or the
    // matching city is empty.
    internal suspend fun cityName(locationId: String): String = runCatching {
        TunnelCatalog.cached(appContext)?.locations?.firstOrNull { it.id == locationId }?.city
    }.getOrNull()?.takeIf { it.isNotEmpty() } ?: locationId

    // A once-per-second tick, in epoch seconds.
    private fun secondTicker(): Flow<Long> = flow {
        // The loop never ends by itself; it stops only when the collector cancels, at delay or
        // emit.
        while (true) {
            // The first tick is emitted as soon as collection starts, not after a second.
            emit(System.currentTimeMillis() / 1000)
            // emit suspends until the collector has handled each value, so ticks come one second
            // plus collector time apart and drift from exact wall-clock seconds.
            delay(1_000)
        }
    }

    /** Combined selected-location + picker state. */
    data class LocationState(
        val selected: SelectedLocation?,
        val chosen: SelectedLocation?,
        val loading: Boolean,
    )

    internal data class Pick(
        val location: SelectedLocation?,
    )

    /** Live tunnel inputs: the current status + latest health snapshot and
     *  when it arrived, the last failure, the pending-reconnect list, the
     *  tunnel's live endpoint and the hop setting. */
    internal data class TunnelInputs(
        val health: HealthSnapshot,
        val healthAt: Long?,
        val status: TunnelHostStatus,
        val lastFailure: ReasonCode?,
        val pendingReconnect: List<TunnelSettings.PendingChange> = emptyList(),
        val liveEndpoint: LiveEndpoint? = null,
        val hopSetting: HopSetting = HopSetting.AUTOMATIC,
    )

    private companion object {
        /**
         * How long `snapshot` stays active after its last subscriber leaves: 5 000 ms.
         */
        const val STOP_TIMEOUT_MILLIS = 5_000L
    }
}

/** The settings with the hop choice handed back to smart (automatic) routing. */
private fun useSmartRoutingSettings(settings: TunnelSettings): TunnelSettings =
    settings.copy(hopSetting = HopSetting.AUTOMATIC)

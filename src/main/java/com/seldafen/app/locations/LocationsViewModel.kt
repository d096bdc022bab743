package com.seldafen.app.locations

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.seldafen.app.AppGraph
import com.seldafen.app.initialCatalogRows
import com.seldafen.app.initialHasLoadedOnce
import com.seldafen.app.mesh.MeshRepository
import com.seldafen.app.mesh.defaultMeshRepository
import com.seldafen.app.shell.Action
import com.seldafen.app.shell.SelectedLocation
import com.seldafen.tunnel.identity.CatalogLocation
import com.seldafen.tunnel.identity.LocationCatalog
import com.seldafen.tunnel.identity.LocationChoice
import com.seldafen.tunnel.identity.TunnelCatalog
import com.seldafen.tunnel.service.TunnelSettingsGateway
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.launch

/**
 * Owns the Locations destination's catalog refreshes and its location-switch
 * [com.seldafen.app.shell.Action]s.
 *
 * On open it applies any cached catalog snapshot, then fetches the catalog so the
 * locations + tier are present before the tunnel is started. A manual
 * pull-to-refresh forces a re-fetch.
 *
 * The shell-facing state is [uiState] — a [LocationsPresenter] projection of the
 * confirmed list, load state, query, tier, current selection and whether a mesh
 * exit is active.
 */
class LocationsViewModel(
    private val graph: AppGraph,
    context: Context,
    private val onUpsell: (CatalogLocation) -> Unit,
    private val mesh: MeshRepository = defaultMeshRepository(),
) : ViewModel() {

    /**
     * Holds the application context, since this ViewModel can outlive the Context it was given.
     */
    private val appContext = context.applicationContext

    private val confirmed = MutableStateFlow(
        initialCatalogRows(graph.bootstrapCatalog.value),
    )
    // Seeded from the same bootstrap catalog as `confirmed`, so the very first
    // presenter emission already reflects whether a list was loaded before.
    private val hasLoadedOnce = MutableStateFlow(
        initialHasLoadedOnce(graph.bootstrapCatalog.value),
    )
    /**
     * True after the latest fetch returned no document, false after one that did.
     */
    private val catalogUnsigned = MutableStateFlow(false)
    private val query = MutableStateFlow("")

    // Refresh indicator inputs, fed to [CatalogRefreshPolicy.indicator].
    // Counted (not 0/1) so an overlapping second refresh can't clobber the flag when
    // the first finishes; total and user-initiated refreshes are tracked separately.
    private val refreshesInFlight = MutableStateFlow(0)
    private val userRefreshesInFlight = MutableStateFlow(0)

    // Emitted when a location change needs the running tunnel restarted, so the
    // host can reconnect on the new location.
    private val _restartConnectRequests = MutableSharedFlow<SelectedLocation>(extraBufferCapacity = 1)

    /** Mid-session location-restart commands the host re-runs `connect` for. */
    val restartConnectRequests: SharedFlow<SelectedLocation> = _restartConnectRequests.asSharedFlow()

    /**
     * Zero lets the first automatic refresh through, because the current time is far past the
     * interval.
     */
    private var lastAttemptAtMillis = 0L

    // Periodic foreground re-fetch job, started on resume and cancelled on pause.
    private var periodicRefreshJob: Job? = null

    // Time of the last successful catalog fetch, in epoch seconds, so a
    // subsequent resume can decide whether to re-fetch.
    private var lastSuccessEpochSeconds: Long? = null

    // Whether a mesh exit is currently active; passed to the presenter.
    private val meshExitActive: Flow<Boolean> = mesh.state
        .map { it.activeExit != null }
        .distinctUntilChanged()

    /**
     * Snapshot and mesh state are paired in a nested combine, which keeps the outer combine at
     * five flows.
     */
    val uiState: StateFlow<LocationsUiState> = combine(
        confirmed,
        hasLoadedOnce,
        catalogUnsigned,
        query,
        combine(graph.snapshot, meshExitActive) { snapshot, exitActive ->
            snapshot to exitActive
        },
    ) { list, loadedOnce, unsigned, text, snapshotPair ->
        val (snapshot, exitActive) = snapshotPair
        LocationsPresenter.present(
            confirmed = list,
            hasLoadedOnce = loadedOnce,
            catalogUnsigned = unsigned,
            query = text,
            tier = snapshot.tier,
            currentLocationId = snapshot.selectedLocation?.id,
            meshExitActive = exitActive,
        )
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS),
        LocationsUiState.EMPTY,
    )

    /**
     * Whether the refresh indicator shows, as decided by [CatalogRefreshPolicy.indicator]
     * from the in-flight refresh counts and whether the list is populated.
     */
    val isRefreshing: StateFlow<Boolean> = combine(
        refreshesInFlight,
        userRefreshesInFlight,
        confirmed,
    ) { inFlight, userInFlight, list ->
        CatalogRefreshPolicy.indicator(inFlight, userInFlight, list.isNotEmpty())
    }.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    init {
        viewModelScope.launch {
            // A tier change can make the stored choice invalid, so the current list is reconciled
            // again.
            graph.entitlementStore.entitlement
                .map { it.tierOrNull }
                .distinctUntilChanged()
                .collect { reconcileSelection(confirmed.value) }
        }
        // Re-adopt the cached catalog snapshot when the route-hints preference changes.
        viewModelScope.launch {
            // Only later changes re-adopt the cached snapshot.
            TunnelSettingsGateway.routeHintsOff(appContext)
                .drop(1) // skip the initial read; the cached-restore launch below applies it
                .distinctUntilChanged()
                .collect {
                    TunnelCatalog.cached(appContext)?.let { adopt(it) }
                }
        }
        // 1. Apply the cached catalog snapshot over the seed.
        viewModelScope.launch {
            // No cached snapshot keeps the bootstrap seed. This runs in its own coroutine, so the
            // fetch started below may finish first.
            TunnelCatalog.cached(appContext)?.let { adopt(it) }
        }
        // 2. Fetch the catalog on open, subject to the refresh throttle.
        refresh(force = false, userInitiated = false)
    }

    /** Records the latest query. */
    fun onQueryChange(text: String) {
        query.value = text
    }

    /**
     * User-driven pull-to-refresh. Performs an immediate fetch, outside the
     * automatic throttle window.
     */
    fun onRefresh() {
        refresh(force = true, userInitiated = true)
    }

    /**
     * On-foreground hook, re-fetches the catalog when
     * [CatalogRefreshPolicy.shouldRefreshOnResume] says so.
     *
     * Also starts the periodic re-fetch tick (every 30 minutes while attached)
     * so a user who keeps the Locations surface in the foreground still sees an
     * up-to-date list. Cancelled on [onPause] so the timer doesn't run while the
     * app is backgrounded.
     */
    fun onResume() {
        if (CatalogRefreshPolicy.shouldRefreshOnResume(
                lastSuccessEpochSeconds = lastSuccessEpochSeconds,
                nowEpochSeconds = nowEpochSeconds(),
            )
        ) {
            refresh(force = true, userInitiated = false)
        }
        // Repeated resumes without a pause keep a single tick loop rather than stacking them.
        if (periodicRefreshJob?.isActive == true) return
        periodicRefreshJob = viewModelScope.launch {
            while (true) {
                // 1_800_000 ms is 30 minutes; each tick forces a refresh, so the one-minute
                // throttle never drops it.
                delay(1_800_000L)
                refresh(force = true, userInitiated = false)
            }
        }
    }

    /**
     * On-background hook, cancels the periodic refresh tick so a
     * locked / backgrounded device doesn't spend wake-ups re-fetching the
     * catalog. The next [onResume] restarts the tick.
     */
    fun onPause() {
        periodicRefreshJob?.cancel()
        periodicRefreshJob = null
    }

    /**
     * Applies the [LocationSwitch] outcome for a tapped live location: upsell when
     * the location is above the effective tier, relabel the selection, or restart the
     * tunnel on the new location.
     */
    fun onTapLocation(location: CatalogLocation) {
        // Non-live rows are ignored completely, and any refused-switch notice stays visible.
        if (!location.isLive) return
        graph.setSwitchRefusedNotice(null)
        val snapshot = graph.snapshot.value
        val outcome = LocationSwitch.decide(
            current = snapshot.selectedLocation?.id,
            tapped = location.id,
            isLocked = location.minTier > effectiveTier(snapshot.tier),
            wasUp = snapshot.connection.isUp,
            isUnreachable = location.unreachable,
        )
        // Locked and unreachable taps leave the current routing untouched.
        if (outcome != LocationSwitch.Outcome.LOCKED &&
            outcome != LocationSwitch.Outcome.UNREACHABLE
        ) {
            // NO_OP and RELABEL taps also leave the mesh exit for the fleet.
            mesh.useFleet()
        }
        when (outcome) {
            LocationSwitch.Outcome.NO_OP,
            LocationSwitch.Outcome.UNREACHABLE -> Unit
            LocationSwitch.Outcome.LOCKED -> onUpsell(location)
            LocationSwitch.Outcome.RELABEL -> graph.router.perform(Action.SelectLocation(location.toSelectedLocation()))
            LocationSwitch.Outcome.RESTART -> {
                val next = location.toSelectedLocation()
                // With no prior connection, the switch records the target as both previous and
                // next.
                val previous = graph.lastConnected.value ?: next
                graph.beginLocationSwitch(previous, next, nowEpochSeconds())
                // Non-suspending; one request can wait in the extra buffer. A request emitted
                // while nothing collects is not kept.
                _restartConnectRequests.tryEmit(next)
            }
        }
    }

    /**
     * Applies the same [LocationSwitch] decision for a tapped dedicated server row.
     *
     * A connected tunnel reconnects to the new server (RESTART); otherwise it just
     * (re)labels the selection.
     */
    fun onTapDedicated(id: String, displayName: String) {
        graph.setSwitchRefusedNotice(null)
        val snapshot = graph.snapshot.value
        val outcome = LocationSwitch.decide(
            current = snapshot.selectedLocation?.id,
            tapped = id,
            isLocked = false,
            wasUp = snapshot.connection.isUp,
            isUnreachable = false,
        )
        // Unlike onTapLocation, the mesh exit is dropped for every outcome, including NO_OP.
        mesh.useFleet()
        val next = SelectedLocation(id, displayName)
        when (outcome) {
            LocationSwitch.Outcome.NO_OP,
            LocationSwitch.Outcome.UNREACHABLE,
            LocationSwitch.Outcome.LOCKED,
            -> Unit
            LocationSwitch.Outcome.RELABEL -> graph.router.perform(Action.SelectLocation(next))
            LocationSwitch.Outcome.RESTART -> {
                val previous = graph.lastConnected.value ?: next
                graph.beginLocationSwitch(previous, next, nowEpochSeconds())
                _restartConnectRequests.tryEmit(next)
            }
        }
    }

    private fun refresh(force: Boolean, userInitiated: Boolean) {
        val now = System.currentTimeMillis()
        // Skips a non-forced refresh within one minute of the last attempt: an attempt at t=0
        // blocks an automatic one at t=59_999 but not at t=60_000. Forced refreshes always pass.
        if (!force && now - lastAttemptAtMillis < AUTO_REFRESH_MIN_INTERVAL_MILLIS) return
        viewModelScope.launch {
            refreshesInFlight.update { it + 1 }
            if (userInitiated) userRefreshesInFlight.update { it + 1 }
            // Stamped when the attempt starts, not when it succeeds, so a failed fetch also holds
            // off automatic retries for the interval.
            lastAttemptAtMillis = System.currentTimeMillis()
            val document = TunnelCatalog.refresh(appContext)
            // Set even when the fetch returns null, so the presenter stops treating the list as
            // never loaded after the first attempt of any outcome.
            hasLoadedOnce.value = true
            // A null document leaves `confirmed` as it was and only raises the catalogUnsigned
            // flag; a later non-null result clears it.
            if (document == null) {
                catalogUnsigned.value = true
            } else {
                catalogUnsigned.value = false
                // Record the success time before adopting the document.
                lastSuccessEpochSeconds = nowEpochSeconds()
                adopt(document)
            }
            // Each decrement pairs with the increment above, and the user counter moves only when
            // userInitiated, so both counts return to zero once overlapping refreshes finish.
            refreshesInFlight.update { it - 1 }
            if (userInitiated) userRefreshesInFlight.update { it - 1 }
        }
    }

    /**
     * Adopts a catalog document into the view-model state and reconciles the
     * selection against it. Shared by the cached-snapshot and live-fetch paths.
     */
    private suspend fun adopt(document: LocationCatalog) {
        // Replaces the list wholesale; an empty document empties it.
        confirmed.value = document.locations
        hasLoadedOnce.value = true
        reconcileSelection(document.locations)
    }

    private suspend fun reconcileSelection(locations: List<CatalogLocation>) {
        // An empty list never triggers reselection, so an empty catalog cannot move the current
        // choice.
        if (locations.isEmpty()) return
        // Nothing to reconcile until a tier is known; the entitlement collector in init runs this
        // again when the tier changes.
        val tier = graph.entitlementStore.entitlement.value.tierOrNull ?: return
        val selected = graph.selectedLocationValue()
        if (selected == null) {
            // With no current selection, resolution is left to the graph instead of restoring one
            // here.
            graph.retryLocationResolution()
            return
        }
        val restored = LocationChoice.restore(appContext, selected.id, tier) ?: return
        // Reselects only when the restored id differs from the current one and is not "smart". If
        // that id has no row in the list, the selection stays as it is.
        if (restored.id != selected.id && restored.id != "smart") {
            val fallback = locations.firstOrNull { it.id == restored.id } ?: return
            graph.router.perform(Action.SelectLocation(fallback.toSelectedLocation()))
        }
    }

    private companion object {
        const val AUTO_REFRESH_MIN_INTERVAL_MILLIS = 60_000L

        /** How long the catalog state stays shared after the last subscriber leaves. */
        const val STOP_TIMEOUT_MILLIS = 5_000L
    }

    /** Current time in epoch seconds. */
    private fun nowEpochSeconds(): Long = System.currentTimeMillis() / 1000
}

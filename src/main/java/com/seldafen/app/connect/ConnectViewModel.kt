package com.seldafen.app.connect

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.seldafen.app.paywall.UpsellCenter
import com.seldafen.app.settings.SettingsPresenter
import com.seldafen.app.shell.Action
import com.seldafen.app.shell.AppSnapshot
import com.seldafen.app.shell.ConnectOptimism
import com.seldafen.app.shell.SelectedLocation
import com.seldafen.core.state.TunnelHostStatus
import com.seldafen.core.wire.RouteLine
import com.seldafen.tunnel.mesh.TunnelMesh
import com.seldafen.tunnel.service.TunnelRuntime
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Android's binding of [ConnectPresenter]: folds the graph's state into
 * [uiState] and turns ring taps, Try again, Repair now, and hard restart into
 * router actions, plus an instant optimistic ring state.
 */
class ConnectViewModel(
    internal val graph: ConnectGraph,
    internal val moneyCodeRouter: MoneyCodeRouter = MoneyCodeRouter { false },
    internal val fetchApparentIp: suspend (String?) -> ApparentIpResult = { code -> defaultApparentIpFetch(code) },
) : ViewModel() {

    /** Repair now throttle. */
    private var lastNudgeAtSeconds: Long? = null

    private var resolveJob: Job? = null

    internal var userAttemptInFlight = false

    internal val guess = MutableStateFlow<ConnectOptimism.Guess>(ConnectOptimism.Guess.None)

    /** The apparent exit IP behind the Protected line. */
    internal val apparentIp = MutableStateFlow<ApparentIpResult>(ApparentIpResult.Idle)

    /** Repair now's 2 s "Trying…" bridge. */
    internal val repairButtonState = MutableStateFlow(RepairButtonState.READY)

    // combine has typed overloads for at most five flows, so five sources are packed into a Triple
    // before joining the other two.
    val uiState: StateFlow<ConnectUiState> = combine(
        combine(graph.snapshot, guess, apparentIp, graph.pendingSwitch, graph.switchRefusedNotice) { snapshot, g, ip, pendingSwitch, refused ->
            Triple(snapshot, g to ip, pendingSwitch to refused)
        },
        graph.entitlement,
        TunnelMesh.snapshot,
    ) { (snapshot, optimism, switching), entitlement, mesh ->
        bundleFromSnapshots(snapshot, optimism.first, optimism.second, switching.first, switching.second)
            .presentConnectUi(entitlement, mesh)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS), ConnectPresenter.present(AppSnapshot.EMPTY, ConnectOptimism.Guess.None, ApparentIpResult.Idle, null))

    /** Back-to-back Repair now taps read "Trying…". */
    val repairButton: StateFlow<RepairButtonState> = repairButtonState

    /** Asks the screen to open the Locations sheet. */
    private val _openLocations = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val openLocations: SharedFlow<Unit> = _openLocations.asSharedFlow()

    /** The chosen route for the handoff sentence. */
    val route: StateFlow<RouteLine?> = TunnelRuntime.route

    /** Better-location hint. */
    val better: StateFlow<Pair<String, String>?> = TunnelRuntime.better

    val routeCode: StateFlow<String?> = TunnelRuntime.routeCode

    /** Facts behind the notice card's eligibility: TV/granted/requested/dismissed/consented. */
    private val _noticeFacts = MutableStateFlow(NoticeFacts())

    val noticeCardVisible: StateFlow<Boolean> = combine(
        graph.snapshot.map { it.status }.distinctUntilChanged(),
        graph.pendingSwitch,
        graph.switchRefusedNotice,
        UpsellCenter.raised,
        _noticeFacts,
    ) { status, pending, refusal, unprotected, facts ->
        noticeCardEligible(
            NoticeCardState(status, unprotected, pending != null, refusal != null, facts.granted, facts.requested, facts.dismissed, facts.isTv, facts.consentShownThisProcess),
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS), false)

    init {
        // Rebuild optimism from the real state as it changes.
        viewModelScope.launch {
            graph.snapshot
                .map { it.status }
                .distinctUntilChanged()
                .collect {
                    // The attempt flag lives until the guess falls back to None, so later status
                    // changes are read as part of the same user attempt.
                    val nextGuess = nextGuessAfterUserAttempt(userAttemptInFlight, guess.value, it)
                    if (userAttemptInFlight && nextGuess == ConnectOptimism.Guess.None) {
                        userAttemptInFlight = false
                    }
                    guess.value = nextGuess
                }
        }

        // Router stats feed the guess.
        viewModelScope.launch {
            combine(graph.snapshot, graph.lastTunnelLocation, graph.switchRefused) { snapshot, lastLoc, refused -> Triple(snapshot, lastLoc, refused) }
                .collect { (snapshot, lastLoc, refused) ->
                    guess.value = rideRouterStats(guess.value, snapshot, lastLoc, refused)
                }
        }
        // The same observations advance a pending location switch.
        viewModelScope.launch {
            combine(graph.snapshot, graph.lastTunnelLocation, graph.switchRefused) { snapshot, lastLoc, refused -> Triple(snapshot, lastLoc, refused) }
                .collect(SwitchOutcomeCollector(this@ConnectViewModel))
        }
        // A user-started attempt that fails routes its code to the money screens.
        viewModelScope.launch {
            graph.snapshot.map { it.connection }.distinctUntilChanged().collect(AttemptCollector(this@ConnectViewModel))
        }

        // Probe the apparent exit IP once the connected tunnel has settled.
        viewModelScope.launch {
            graph.snapshot
                .map { it.status }
                .distinctUntilChanged()
                .collectLatest { status ->
                    apparentIp.value = ApparentIpResult.Idle
                    // Every status change clears the IP first. collectLatest cancels the wait or
                    // fetch when a new status arrives, so each status change is handled at once.
                    if (status != TunnelHostStatus.CONNECTED) return@collectLatest
                    delay(SETTLE_BEFORE_PROBE_MILLIS)
                    apparentIp.value = ApparentIpResult.Loading
                    apparentIp.value = fetchApparentIp(routeCode.value)
                }
        }
        viewModelScope.launch {
            graph.snapshot
                .map { it.status }
                .distinctUntilChanged()
                .collect { status ->
                    repairButtonState.value = nextRepairButtonState(status)
                }
        }
    }

    fun refreshNoticeFacts(isTv: Boolean, granted: Boolean, requested: Boolean, dismissed: Boolean, consentShownThisProcess: Boolean) {
        _noticeFacts.value = NoticeFacts(isTv, granted, requested, dismissed, consentShownThisProcess)
    }

    /** Dismisses the switch-refused notice. */
    fun clearSwitchRefusedNotice() {
        graph.setSwitchRefusedNotice(null)
    }

    /** Ring tap: disconnects when the ring offers that, otherwise connects. */
    fun onRingTap() {
        graph.setSwitchRefusedNotice(null)
        // The guess is set before the router acts so the ring shows Disconnecting at once.
        if (uiState.value.displayedConnection.tapDisconnects) {
            guess.value = ConnectOptimism.Guess.Disconnecting
            graph.router.perform(Action.Disconnect)
            return
        }
        connectOrRetryResolution()
    }

    fun onTryAgain() {
        graph.setSwitchRefusedNotice(null)
        connectOrRetryResolution()
    }

    /** Switches to smart routing, then connects. */
    fun onUseSmartRouting() {
        graph.setSwitchRefusedNotice(null)
        viewModelScope.launch {
            // Smart routing is applied before the connect attempt, in order, inside one coroutine.
            graph.useSmartRouting()
            connectOrRetryResolution()
        }
    }

    private fun connectOrRetryResolution() {
        // One resolve in flight, not a stack of sleepers.
        if (resolveJob?.isActive == true) return
        guess.value = ConnectOptimism.Guess.Connecting
        resolveJob = viewModelScope.launch {
            graph.awaitCatalogBootstrap()
            val location = graph.selectedLocationValue() ?: graph.retryLocationResolution()
            // With no location, drop the optimistic Connecting so the ring doesn't spin forever.
            if (location == null) {
                guess.value = ConnectOptimism.Guess.None
                return@launch
            }
            when (val verdict = graph.connectGuard(location)) {
                GuardVerdict.Consent -> guess.value = ConnectOptimism.Guess.None
                GuardVerdict.Choose -> {
                    guess.value = ConnectOptimism.Guess.None
                    // The shared flow has no replay, so with no collector the request is dropped.
                    _openLocations.tryEmit(Unit)
                }
                is GuardVerdict.Locked -> if (graph.offerLockedLocation(verdict)) {
                    guess.value = ConnectOptimism.Guess.None
                } else {
                    userAttemptInFlight = true
                    graph.router.perform(Action.Connect(location))
                }
                GuardVerdict.Connect -> {
                    userAttemptInFlight = true
                    graph.router.perform(Action.Connect(location))
                }
            }
        }
    }

    /** Connects to Fastest or a specific country. */
    fun onConnectTo(location: SelectedLocation) {
        graph.setSwitchRefusedNotice(null)
        // Skips the connect guard and the resolveJob check that connectOrRetryResolution applies.
        guess.value = ConnectOptimism.Guess.Connecting
        userAttemptInFlight = true
        graph.router.perform(Action.Connect(location))
    }

    /** "Repair now", with the 2 s Trying… bridge. */
    fun onRepairNowTap() {
        // Wall-clock seconds, so a device clock change moves the throttle window.
        val nowSeconds = System.currentTimeMillis() / 1000
        val last = lastNudgeAtSeconds
        // Taps inside 20 s of the last fired repair don't send RepairNow again. The label holds
        // only for what is left of the window: first tap at 100 s, second at 107 s, so 7 < 20 and
        // ALREADY_TRYING clears after (20 - 7) * 1000 = 13000 ms.
        if (last != null && nowSeconds - last < 20) {
            // Back-to-back taps: don't re-fire RepairNow, show the already-trying label
            // until the throttle window has passed.
            repairButtonState.value = RepairButtonState.ALREADY_TRYING
            viewModelScope.launch {
                delay((20 - (nowSeconds - last)) * 1000)
                if (repairButtonState.value == RepairButtonState.ALREADY_TRYING) repairButtonState.value = RepairButtonState.READY
            }
            return
        }
        // Only a fired repair stamps the time, so throttled taps never push the 20 s window
        // further out.
        lastNudgeAtSeconds = nowSeconds
        repairButtonState.value = RepairButtonState.TRYING
        graph.router.perform(Action.RepairNow)
        viewModelScope.launch {
            delay(TRYING_DISPLAY_MILLIS)
            // Reset only if still TRYING, so a status-driven state set meanwhile by
            // nextRepairButtonState is not overwritten.
            if (repairButtonState.value == RepairButtonState.TRYING) repairButtonState.value = RepairButtonState.READY
        }
    }

    /** Hard restart of the tunnel. */
    fun onHardRestartTap() {
        graph.router.perform(Action.HardRestart)
    }

    /** Settings' Reconnect: replaces the live connection or hard-restarts, depending on the current status. */
    fun onReconnectTap() {
        // Reconnect does nothing when no location is selected.
        val location = graph.selectedLocationValue() ?: return
        when (SettingsPresenter.reconnectMode(graph.snapshot.value.status)) {
            SettingsPresenter.ReconnectMode.REPLACE_LIVE -> graph.router.perform(Action.Connect(location))
            SettingsPresenter.ReconnectMode.HARD_RESTART -> graph.router.perform(Action.HardRestart)
        }
    }

    // Until refreshNoticeFacts runs, the facts read as not TV, granted, requested, not dismissed
    // and consent shown.
    internal data class NoticeFacts(
        val isTv: Boolean = false, val granted: Boolean = true, val requested: Boolean = true,
        val dismissed: Boolean = false, val consentShownThisProcess: Boolean = true,
    )

    private companion object {
        /**
         * The connected tunnel gets 500 ms before the IP probe starts.
         */
        const val SETTLE_BEFORE_PROBE_MILLIS = 500L
        /**
         * Upstream collection stays alive 5 s after the last subscriber leaves, so a short loss of
         * subscribers doesn't restart the flows.
         */
        const val STOP_TIMEOUT_MILLIS = 5000L
        const val TRYING_DISPLAY_MILLIS = 2000L
    }
}

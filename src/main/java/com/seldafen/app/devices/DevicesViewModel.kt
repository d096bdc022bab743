package com.seldafen.app.devices

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.seldafen.app.R
import com.seldafen.app.account.AccountRepository
import com.seldafen.app.account.DevicesRemoveResult
import com.seldafen.app.account.EntitlementStore
import com.seldafen.app.connect.ApparentIpFamily
import com.seldafen.app.connect.ApparentIpProbe
import com.seldafen.app.connect.ReasonCopy
import com.seldafen.app.demo.demoDeviceAddresses
import com.seldafen.app.demo.demoDeviceDetails
import com.seldafen.app.l10n.L10n
import com.seldafen.core.state.TunnelHostStatus
import com.seldafen.core.wire.ReasonCode
import com.seldafen.tunnel.service.TunnelRuntime

import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * The Devices screen's state: server-side search (debounced), cursor paging, rename and
 * removal, plus this device's addresses and connection rows.
 */
class DevicesViewModel(
    private val repository: DevicesRepository,
    private val accountRepository: AccountRepository,
    private val entitlementStore: EntitlementStore,
    /** The raw tunnel-host status. */
    private val ownTunnelStatus: StateFlow<TunnelHostStatus>,
    /** Data-use acceptance: the first list load waits for it. */
    private val dataUseAccepted: Flow<Boolean>,
    /** Platform address read + underlay change feed; without it no addresses are read. */
    private val addressesReader: DeviceAddressesReader? = null,
    /** Whether a seat switch is in flight; feeds the connection phase. */
    private val switchPending: StateFlow<Boolean> = MutableStateFlow(false),
) : ViewModel() {
    /**
     * Holds the single in-flight address read, so it can be cancelled.
     */
    private var addressesJob: Job? = null
    /**
     * Zero lets the first automatic trigger through.
     */
    private var lastAutomaticAddressesRefreshAtMillis = 0L
    /**
     * First-page loads and paging share this job, which is what keeps them mutually exclusive.
     */
    private var listJob: Job? = null

    private val _uiState = MutableStateFlow<DevicesUiState>(DevicesUiState.Loading)
    val uiState: StateFlow<DevicesUiState> = _uiState

    private val _query = MutableStateFlow("")
    val searchText: StateFlow<String> get() = _query

    private val _renameError = MutableStateFlow<ReasonCopy.Entry?>(null)
    val lastRenameError: StateFlow<ReasonCopy.Entry?> get() = _renameError

    private val _removeState = MutableStateFlow<DeviceRemoveState>(DeviceRemoveState.Idle)
    val removalState: StateFlow<DeviceRemoveState> get() = _removeState
    private val _addresses = MutableStateFlow(DeviceAddressesState.INITIAL)
    val addresses: StateFlow<DeviceAddressesState> = _addresses

    /** The device's own PK hash: the demo id, else the tunnel runtime's hash, else the
     *  entitlement snapshot's. */
    val ownDeviceHash: StateFlow<String?> = combine(
        TunnelRuntime.deviceHash,
        entitlementStore.entitlement,
    ) { channel, entitlement ->
        demoDeviceDetails()?.deviceId
            ?: (channel ?: entitlement.snapshot?.devicePkHash)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, ownDeviceHashNow())

    /** This-device footer state: the list's own row if present, else the local hash. */
    val pinned: StateFlow<PinnedDevice> = combine(uiState, ownDeviceHash) { state, hash ->
        val row = (state as? DevicesUiState.Ready)?.rows?.firstOrNull { it.isThisDevice }
        // The list row is preferred because it carries the server's data. The local hash covers
        // the time before a list is ready or a search that hides this device.
        if (row != null) PinnedDevice.FromList(row) else PinnedDevice.LocalOnly(hash)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, PinnedDevice.LocalOnly(ownDeviceHashNow()))

    /** The Remove button's gate, from the list's echo and the entitlement's account echo. */
    val removable: StateFlow<Boolean> = combine(uiState, entitlementStore.entitlement) { state, entitlement ->
        val listEcho = (state as? DevicesUiState.Ready)?.removable
        val entitlementEcho = entitlement.snapshot?.account?.removable
        DevicesPresenter.removable(listEcho, entitlementEcho)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /** The "n / m" seat count's data — the device-list echo first; the linked account's
     *  echo fills the gap before a list paints. */
    val seatCount: StateFlow<SeatCount?> = combine(uiState, entitlementStore.entitlement) { state, entitlement ->
        val ready = state as? DevicesUiState.Ready
        val listUsed = ready?.seatsUsed
        val listMax = ready?.seatsMax
        val linked = entitlement.snapshot?.account
        val linkedUsed = linked?.seatsUsed
        val linkedMax = linked?.seatsMax
        when {
            // The list echo wins only when both halves are present. The two sources are never
            // mixed.
            listUsed != null && listMax != null -> SeatCount(listUsed, listMax)
            // The account echo counts only for a linked account.
            linked != null && linked.linked && linkedUsed != null && linkedMax != null ->
                SeatCount(linkedUsed, linkedMax)
            else -> null
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** Connection rows: the phase, the tunnel addresses and the session key. */
    val connectionRows: StateFlow<ConnectionRowsState> = combine(
        ownTunnelStatus, switchPending, TunnelRuntime.sessionFacts, _addresses,
    ) { status, switching, facts, addrs ->
        DeviceDetails.connectionRows(
            DeviceDetails.connectionPhase(status, switching), addrs.tunnelV4, addrs.tunnelV6,
            demoDeviceDetails()?.sessionKey ?: facts?.sessionPublicKey,
        )
    }.stateIn(
        viewModelScope, SharingStarted.Eagerly,
        DeviceDetails.connectionRows(
            DeviceDetails.connectionPhase(ownTunnelStatus.value, switchPending.value), null, null, null,
        ),
    )

    init {
        viewModelScope.launch {
            // Suspends until acceptance first reads true. If it never does, the list stays
            // Loading.
            dataUseAccepted.first { it } // the first load waits for data-use acceptance
            refresh()
        }
        // Search is server-side and debounced; reloads page one.
        viewModelScope.launch {
            // drop(1) skips the initial empty query, so no search load runs before data-use
            // acceptance. distinctUntilChanged after the debounce ignores typing that settles back
            // on the last searched text.
            _query.drop(1).debounce(SEARCH_DEBOUNCE_MILLIS).distinctUntilChanged().collect {
                load(keepRows = true)
            }
        }
        if (addressesReader != null) {
            // The forced startup read also stamps the rate limit, so path changes within 10 s of
            // opening are not read again.
            refreshAddresses(force = true)
            // Underlay path changes re-read the addresses.
            viewModelScope.launch {
                addressesReader.underlayChanges().debounce(PATH_CHANGE_DEBOUNCE_MILLIS).collect {
                    refreshAddresses(force = false)
                }
            }
            // Re-read when the tunnel becomes or stops being connected.
            viewModelScope.launch {
                // drop(1) skips the value seen on subscribe, so only real connect or disconnect
                // transitions trigger a read.
                ownTunnelStatus
                    .map { it == TunnelHostStatus.CONNECTED }
                    .distinctUntilChanged()
                    .drop(1)
                    .collect {
                        refreshAddresses(force = true)
                    }
            }
        }
    }

    /** The current own hash: the demo id, else the tunnel runtime's hash, else the
     *  entitlement snapshot's. */
    private fun ownDeviceHashNow(): String? = demoDeviceDetails()?.deviceId
        ?: TunnelRuntime.deviceHash.value ?: entitlementStore.entitlement.value.snapshot?.devicePkHash

    /** The current list row for a hash, if loaded. */
    fun row(devicePkHash: String): DeviceRow? =
        (uiState.value as? DevicesUiState.Ready)?.rows?.firstOrNull { it.devicePkHash == devicePkHash }

    /** Manual re-check; bypasses the automatic rate limit. */
    fun checkAgain() = refreshAddresses(force = true)
    /**
     * Addresses. Probes are skipped while the VPN is connecting, reasserting or
     * disconnecting; concurrent triggers are compressed by cancel-in-flight; automatic
     * triggers are rate-limited. Probe policy lives in `DeviceAddresses.decideProbe`.
     */
    private fun refreshAddresses(force: Boolean) {
        // Without a reader, no read happens and the timestamp is not stamped.
        val reader = addressesReader ?: return
        val now = System.currentTimeMillis()
        // A forced read also stamps the time, so it restarts the gap. Example: a manual check at 0
        // s means a path change at 4 s is ignored, and one at 12 s is read.
        if (!force && now - lastAutomaticAddressesRefreshAtMillis < AUTOMATIC_TRIGGER_MIN_GAP_MILLIS) return
        lastAutomaticAddressesRefreshAtMillis = now
        // One read at a time, newest request wins.
        addressesJob?.cancel()
        addressesJob = viewModelScope.launch {
            // Demo addresses replace every read and every probe.
            demoDeviceAddresses()?.let {
                _addresses.value = it
                return@launch
            }
            val tunnelStatus = ownTunnelStatus.value
            val transitioning = tunnelStatus == TunnelHostStatus.CONNECTING ||
                tunnelStatus == TunnelHostStatus.REASSERTING ||
                tunnelStatus == TunnelHostStatus.DISCONNECTING
            val connected = tunnelStatus == TunnelHostStatus.CONNECTED

            val underlayCandidates = reader.underlayCandidates()
            val local = DeviceAddresses.pickUnderlay(underlayCandidates)
            // Tunnel addresses are read only while connected. Otherwise the list is empty.
            val tunnel = if (connected) reader.tunnelAddresses() else emptyList()
            val composed = DeviceAddresses.compose(local, tunnel, connected)
            // Local and tunnel addresses are shown before the probes, so they appear even if
            // probing is slow or skipped while transitioning.
            _addresses.value = composed
            // The status is sampled once, above. A transition that ends mid-read is picked up by
            // the connected-status trigger, not here.
            if (transitioning) return@launch

            // Both families probe concurrently.
            val v4 = async {
                probe(
                    ApparentIpFamily.V4,
                    connected,
                    composed.localV4.isNotEmpty(),
                    composed.tunnelV4 != null,
                )
            }
            val v6 = async {
                probe(
                    ApparentIpFamily.V6,
                    connected,
                    composed.localV6Shown.isNotEmpty() || composed.localV6Overflow > 0,
                    composed.tunnelV6 != null,
                )
            }
            // If a newer request cancels this job while probing, nothing below runs, so stale
            // public addresses are never written.
            val (publicV4, publicV6) = awaitAll(v4, v6)
            _addresses.value = composed.copy(
                publicV4 = publicV4,
                publicV6 = publicV6,
                checkedAtEpochSeconds = System.currentTimeMillis() / 1000,
            )
        }
    }

    /**
     * One family's public read, decided by the shared rule: skipped, deferred while
     * checking, or fetched.
     */
    private suspend fun probe(
        family: ApparentIpFamily,
        connected: Boolean,
        hasLocal: Boolean,
        hasTunnel: Boolean,
    ): PublicProbeState {
        return when (val decision = DeviceAddresses.decideProbe(connected, false, hasLocal, hasTunnel)) {
            is DeviceAddresses.ProbeDecision.Skip -> PublicProbeState.None(decision.why)
            DeviceAddresses.ProbeDecision.Defer -> PublicProbeState.Checking
            DeviceAddresses.ProbeDecision.Send -> DeviceAddresses.toPublicProbeState(ApparentIpProbe.fetch(family))
        }
    }

    fun refresh() = load(keepRows = false)

    fun setQuery(text: String) {
        _query.value = text
    }

    // region Loading
    private fun load(keepRows: Boolean) {
        // Cancelling the previous job keeps a slower, older response from overwriting a newer one.
        listJob?.cancel()
        // The query is captured before launching, and the Ready state records it, so loadMore
        // pages the query that was actually asked, not newer typed text.
        val asked = _query.value
        listJob = viewModelScope.launch {
            // Cached rows stay visible during a silent reload (keepRows = true).
            val cached = _uiState.value as? DevicesUiState.Ready
            // A silent reload clears a stale paging error and spinner but keeps the rows and
            // cursor.
            if (keepRows && cached != null) {
                _uiState.value = cached.copy(loadingMore = false, loadMoreFailed = null)
            } else {
                _uiState.value = DevicesUiState.Loading
            }
            val result = repository.list(
                pageSize = PAGE_SIZE,
                cursor = null,
                query = asked,
                platformTokens = DevicesPresenter.platformTokens(asked),
                sort = SORT_RECENT,
            )
            _uiState.value = when (result) {
                is DevicesListResult.Ready -> {
                    // The own hash and connection state are read when the result arrives, so the
                    // this-device mark reflects the current values.
                    val ownHash = ownDeviceHashNow()
                    val connected = ownTunnelStatus.value == TunnelHostStatus.CONNECTED
                    DevicesUiState.Ready(
                        rows = DevicesPresenter.rows(result.devices, ownHash, connected),
                        nextCursor = result.nextCursor,
                        total = result.total,
                        removable = result.removable,
                        seatsUsed = result.seatsUsed,
                        seatsMax = result.seatsMax,
                        query = asked,
                    )
                }
                is DevicesListResult.Refused -> DevicesUiState.Failed(result.entry)
            }
        }
    }

    /** Load the next cursor page and merge it into the list. */
    fun loadMore() {
        val state = _uiState.value as? DevicesUiState.Ready ?: return
        // A null cursor means the last page is loaded.
        val cursor = state.nextCursor ?: return
        // A running first-page load or search reload also blocks paging, since both share listJob.
        // A page fetched against one query must not be merged into another.
        if (state.loadingMore || listJob?.isActive == true) return
        // The flag is set before launching, so a second call returns at once.
        _uiState.value = state.copy(loadingMore = true, loadMoreFailed = null)
        listJob = viewModelScope.launch {
            val result = repository.list(
                pageSize = PAGE_SIZE,
                cursor = cursor,
                query = state.query,
                platformTokens = DevicesPresenter.platformTokens(state.query),
                sort = SORT_RECENT,
            )
            // If the list left Ready while the page was in flight, for example after a full
            // refresh set Loading, the page is dropped.
            val latest = _uiState.value as? DevicesUiState.Ready ?: return@launch
            _uiState.value = when (result) {
                is DevicesListResult.Ready -> {
                    // Merge into the latest list, not the one shown when the page was asked.
                    val page = DevicesPresenter.rows(
                        result.devices,
                        ownDeviceHashNow(),
                        ownTunnelStatus.value == TunnelHostStatus.CONNECTED,
                    )
                    // Fields the page leaves null keep the values already shown, so one page
                    // without seat counts does not blank the "n / m" line.
                    latest.copy(
                        rows = DevicesPresenter.mergePage(latest.rows, page),
                        nextCursor = result.nextCursor,
                        total = result.total ?: latest.total,
                        removable = result.removable ?: latest.removable,
                        seatsUsed = result.seatsUsed ?: latest.seatsUsed,
                        seatsMax = result.seatsMax ?: latest.seatsMax,
                        loadingMore = false,
                    )
                }
                is DevicesListResult.Refused -> latest.copy(loadingMore = false, loadMoreFailed = result.entry)
            }
        }
    }
    // endregion

    fun rename(deviceHash: String, nickname: String) {
        // An invalid nickname returns silently, and any earlier rename error is left as it is.
        if (!DevicesPresenter.isValidNickname(nickname)) return // client-side pre-check
        viewModelScope.launch {
            when (val result = repository.rename(deviceHash, nickname)) {
                RenameResult.Done -> {
                    // A successful rename clears the previous error.
                    _renameError.value = null
                    load(keepRows = true)
                }
                is RenameResult.Refused -> _renameError.value = result.entry
            }
        }
    }

    // region Remove
    /** Remove a device. The own device is never removed, and only one removal runs at a
     *  time. [accountNumber] is passed through to the removal call. */
    fun remove(devicePkHash: String, accountNumber: String? = null) {
        // Only Removing blocks a new call; Done and Refused do not. The own hash is read at call
        // time, so a hash that arrives later is still protected.
        if (_removeState.value is DeviceRemoveState.Removing || devicePkHash == ownDeviceHashNow()) return
        _removeState.value = DeviceRemoveState.Removing
        viewModelScope.launch {
            when (val result = accountRepository.devicesRemove(devicePkHash, accountNumber)) {
                is DevicesRemoveResult.Done -> {
                    // Refresh the entitlement before reloading the list.
                    entitlementStore.refresh(true)
                    load(keepRows = true)
                    // Done is published as soon as the reload is launched, not when it finishes,
                    // so the list may still show the removed row briefly.
                    _removeState.value = DeviceRemoveState.Done(result.platform, result.nickname)
                }
                DevicesRemoveResult.NotAvailable ->
                    _removeState.value = DeviceRemoveState.Refused(
                        L10n.str(R.string.devices_removeCopy_notAvailable),
                    )
                is DevicesRemoveResult.Refused -> {
                    // A seniority refusal with an account number gets fixed copy. Without one, the
                    // generic message is flagged so the screen can treat it differently.
                    val seniority = result.code == ReasonCode.CP_SEAT_LIMIT && result.reason == "seniority"
                    _removeState.value = if (seniority && accountNumber != null) {
                        DeviceRemoveState.Refused(
                            L10n.str(R.string.devices_removeCopy_seniorityWithNumber),
                        )
                    } else {
                        DeviceRemoveState.Refused(
                            DeviceRemoveCopy.message(
                                result.code,
                                result.reason,
                                result.retryAtEpochSeconds,
                                result.entry.headline,
                            ),
                            needsAccountNumber = seniority,
                        )
                    }
                }
            }
        }
    }

    /**
     * This clears a shown Done or Refused result. It is not needed to allow the next removal.
     */
    fun resetRemove() {
        _removeState.value = DeviceRemoveState.Idle
    }
    // endregion

    private companion object {
        const val PAGE_SIZE = 50
        /** The single sort this UI issues. */
        const val SORT_RECENT = "recent"
        /** Search debounce. */
        const val SEARCH_DEBOUNCE_MILLIS = 300L
        /** Minimum gap between automatic address refreshes; manual checks bypass it. */
        const val AUTOMATIC_TRIGGER_MIN_GAP_MILLIS = 10_000L
        /** Underlay changes arrive in bursts; only the newest is read. */
        const val PATH_CHANGE_DEBOUNCE_MILLIS = 2_000L
    }
}

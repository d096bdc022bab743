package com.seldafen.app.settings

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.seldafen.app.AppGraph
import com.seldafen.app.R
import com.seldafen.app.l10n.L10n
import com.seldafen.app.registry.SettingsRegistry
import com.seldafen.app.shell.Action
import com.seldafen.app.shell.AppSnapshot
import com.seldafen.core.wire.DNSChoice
import com.seldafen.core.wire.HopSetting
import com.seldafen.core.wire.OnDemandSetting
import com.seldafen.core.wire.TunnelSettings
import com.seldafen.tunnel.door.HopOffer
import com.seldafen.tunnel.door.Hops
import com.seldafen.tunnel.net.BootReceiver
import com.seldafen.tunnel.identity.TunnelCatalog
import com.seldafen.tunnel.service.TunnelRuntime
import com.seldafen.tunnel.service.TunnelSettingsGateway
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Drives [TunnelSettings] through [TunnelSettingsGateway]: renders the
 * settings and pending changes, writes each toggle, applies a pending
 * split-tunnel set when the settings route is left, and polls the reconnect
 * action until an outcome settles.
 */
class SettingsViewModel(context: Context, private val graph: AppGraph) : ViewModel() {
    fun setKillSwitch(enabled: Boolean) {
        update { it.copy(killSwitch = enabled) }
    }

    fun setDnsChoice(choice: DNSChoice) {
        update { it.copy(dns = choice) }
    }

    fun setCustomDns(servers: List<String>) {
        // Setting servers also forces the CUSTOM choice.
        update { it.copy(dns = DNSChoice.CUSTOM, customDNS = servers) }
    }

    fun setRouteAllApps(enabled: Boolean) {
        update { it.copy(routeAllApps = enabled) }
    }

    fun setAllowLocalNetwork(enabled: Boolean) {
        update { it.copy(allowLocalNetwork = enabled) }
    }

    fun setHopSetting(setting: HopSetting) {
        update { it.copy(hopSetting = setting) }
    }

    fun setAutoSwitch(enabled: Boolean) {
        // Stored inverted: enabling auto-switch writes autoSwitchOff = false.
        update { it.copy(autoSwitchOff = !enabled) }
    }

    fun setCaptureSession(enabled: Boolean) {
        update { it.copy(captureSession = enabled) }
        // Turning capture off discards the captured session.
        if (!enabled) {
            // The discard runs off the main thread; the settings write goes ahead regardless.
            viewModelScope.launch(Dispatchers.IO) {
                TunnelRuntime.discardCapture(appContext)
            }
        }
    }

    /**
     * Network-aware is the inverse of `routeHintsOff`: enabling it writes
     * `routeHintsOff = false`.
     */
    fun setNetworkAware(enabled: Boolean) {
        viewModelScope.launch {
            // Written straight through the gateway, so there is no optimistic value and no retry;
            // the toggle's shown state follows the stored value via routing.
            TunnelSettingsGateway.setRouteHintsOff(appContext, enabled.not())
        }
    }

    /** Auto-connect toggle: on untrusted Wi-Fi when enabled, never otherwise. */
    fun setAutoConnect(enabled: Boolean) {
        update {
            it.copy(
                onDemand = if (enabled) {
                    OnDemandSetting.UNTRUSTED_WIFI
                } else {
                    OnDemandSetting.NEVER
                },
            )
        }
    }

    fun setConnectOnBoot(enabled: Boolean) {
        // The boot receiver state is changed before the toggle value is published.
        BootReceiver.setEnabled(appContext, enabled)
        connectOnBoot.value = enabled
    }

    /** Retries the last settings write; cleared on success. */
    fun retrySave() {
        val write = lastFailedWrite ?: return
        viewModelScope.launch { write() }
    }

    /** Marks the lockdown banner as shown. */
    fun dismissLockdownBanner() {
        viewModelScope.launch { LockdownBanner.markShown(appContext) }
    }

    /**
     * The reconnect action. Picks the mode from the current status, drives
     * the router, then polls the snapshot and publishes the outcome until it
     * settles or the deadline passes.
     */
    fun onReconnectTap() {
        // With no selected location the tap does nothing and no outcome is shown.
        val location = graph.selectedLocationValue() ?: return
        val mode = SettingsPresenter.reconnectMode(uiState.value.status)
        // Published before the router runs, so progress shows even while the router call is still
        // suspended.
        reconnectOutcome.value = SettingsPresenter.ReconnectOutcome.InProgress
        viewModelScope.launch {
            when (mode) {
                SettingsPresenter.ReconnectMode.REPLACE_LIVE -> graph.router.perform(Action.Connect(location))
                SettingsPresenter.ReconnectMode.HARD_RESTART -> graph.router.perform(Action.HardRestart)
            }
            // Record the status transitions seen since the tap; the outcome is
            // decided over the whole sequence.
            val trail = mutableListOf<AppSnapshot>()
            // The deadline starts once the router call returns, not at the tap.
            val deadline = System.currentTimeMillis() + RECONNECT_TIMEOUT_MILLIS
            // Stops polling when viewModelScope is cancelled.
            while (isActive) {
                trail.add(graph.snapshot.value)
                val timedOut = System.currentTimeMillis() >= deadline
                val outcome = SettingsPresenter.reconnectOutcome(
                    mode,
                    trail.map { Triple(it.status, it.connection, it.pendingReconnect.isNotEmpty()) },
                    timedOut,
                )
                reconnectOutcome.value = outcome
                // The loop ends on the first settled outcome or after the deadline. At 1,000 ms
                // polls and a 20,000 ms limit, that is about 21 samples. The last sample is taken
                // with timedOut set, so a timeout is published as an outcome.
                if (outcome != SettingsPresenter.ReconnectOutcome.InProgress || timedOut) return@launch
                delay(POLL_INTERVAL_MILLIS)
            }
        }
    }

    /**
     * Settings-route leave point: reconnects to the selected location when
     * [SettingsPresenter.shouldApplySplitTunnelOnLeave] decides a pending
     * split-tunnel set must be applied.
     */
    fun applySplitTunnelOnLeave(recreating: Boolean) {
        val snapshot = graph.snapshot.value
        if (SettingsPresenter.shouldApplySplitTunnelOnLeave(
                snapshot.pendingReconnect,
                snapshot.status,
                recreating,
            )
        ) {
            // Nothing is reconnected when no location is selected.
            graph.selectedLocationValue()?.let { graph.router.perform(Action.Connect(it)) }
        }
    }

    /** Clears the shown reconnect outcome. */
    fun clearReconnectOutcome() {
        reconnectOutcome.value = null
    }

    /**
     * Property initializers run top to bottom, so this must stay above every property and the init
     * block that reads appContext.
     */
    private val appContext = context.applicationContext
    private val optimistic = MutableStateFlow<TunnelSettings?>(null)
    private val saveError = MutableStateFlow<String?>(null)
    private val reconnectOutcome = MutableStateFlow<SettingsPresenter.ReconnectOutcome?>(null)

    /**
     * The selected location's `maxHops` from the cached catalog; null when no
     * location is selected or it is not in the catalog.
     */
    private val locationMaxHops = MutableStateFlow<Int?>(null)

    /** The current lockdown detection. */
    private val lockdown = MutableStateFlow(LockdownStatus(null, null))

    /** Whether connect-on-boot is enabled, toggled live. */
    private val connectOnBoot = MutableStateFlow(BootReceiver.isEnabled(appContext))

    /**
     * The last notice-consent state pushed via [refreshNoticeConsent];
     * ON until the first observation arrives.
     */
    private val noticeConsent = MutableStateFlow(NoticeConsentState.ON)

    /** The stored tunnel settings. */
    private val saved: Flow<TunnelSettings> = TunnelSettingsGateway.settings(appContext)

    init {
        // Lockdown is read once per view model; it is not refreshed later.
        lockdown.value = LockdownDetector.read(appContext)
        // Track the selected location's maxHops from the cached catalog.
        viewModelScope.launch {
            graph.snapshot.map { it.selectedLocation }.distinctUntilChanged().collect { location ->
                locationMaxHops.value = if (location == null) {
                    null
                } else {
                    // Null when no catalog is cached or the location id is not in it.
                    TunnelCatalog.cached(appContext)?.locations?.firstOrNull { it.id == location.id }?.maxHops
                }
            }
        }
    }

    /**
     * Pushes the latest notice-consent observation; the state is decided by
     * [NoticeConsent.state] over the supplied facts.
     */
    fun refreshNoticeConsent(
        facts: NoticeConsent.Facts,
        requested: Boolean,
        shouldShowRationale: Boolean,
    ) {
        noticeConsent.value =
            NoticeConsent.state(
                facts.sdk,
                facts.isTv,
                facts.granted,
                facts.appEnabled,
                facts.accountChannelOff,
                requested,
                shouldShowRationale,
            )
    }

    private val hopOffer: Flow<List<HopOffer>> =
        combine(
            locationMaxHops,
            graph.entitlementStore.entitlement,
        ) { maxHops, entitlement ->
            Hops.offer(entitlement.snapshot?.maxHops, maxHops)
        }.flowOn(Dispatchers.Default)

    private val routing: Flow<Boolean> =
        TunnelSettingsGateway.routeHintsOff(appContext).map { value -> value.not() }

    /**
     * Shown settings prefer the unsaved optimistic value. Pending changes compare stored settings
     * with the settings the tunnel started with, so an unsaved toggle never counts as pending.
     */
    val uiState: StateFlow<SettingsUiState> =
        combine(
            combine(saved, optimistic) { stored, pending -> pending ?: stored },
            combine(
                saved,
                TunnelRuntime.startedSettings,
                SettingsPresenter::pendingChanges,
            ),
            graph.snapshot,
            LockdownBanner.shown(appContext),
            combine(
                combine(saveError, reconnectOutcome, hopOffer, lockdown, connectOnBoot) { t1, t2, t3, t4, t5 ->
                    Extras(t1, t2, t3, t4, t5)
                },
                noticeConsent,
                routing,
            ) { extras, noticeConsentState, networkAware ->
                extras.copy(noticeConsent = noticeConsentState, networkAware = networkAware)
            },
        ) { tunnelSettings, pendingChanges, snapshot, lockdownBannerShown, extras ->
            SettingsUiState(
                tunnelSettings = tunnelSettings,
                pending = pendingChanges,
                connection = snapshot.connection,
                status = snapshot.status,
                saveError = extras.saveError,
                reconnectOutcome = extras.reconnectOutcome,
                showLockdownBanner = SettingsPresenter.shouldShowLockdownBanner(
                    snapshot.connection,
                    lockdownBannerShown,
                ),
                lockdown = extras.lockdown,
                hopOffer = extras.hopOffer,
                connectOnBoot = extras.connectOnBoot,
                noticeConsent = extras.noticeConsent,
                networkAware = extras.networkAware,
                autoConnectOn = SettingsRegistry.autoConnectOn(tunnelSettings),
            )
        }.stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS),
            initialValue = SettingsUiState.EMPTY,
        )

    private fun update(transform: (TunnelSettings) -> TunnelSettings) {
        // The transform is applied to the shown settings, so the toggle appears at once; the
        // gateway applies the same transform again to its stored value.
        optimistic.value = transform(uiState.value.tunnelSettings)
        val write: suspend () -> Unit = {
            try {
                TunnelSettingsGateway.update(appContext, transform)
                saveError.value = null
                lastFailedWrite = null
                // The written value now arrives through the saved flow.
                optimistic.value = null
            } catch (_: IOException) {
                // Surface the failure; retrySave re-runs this write.
                saveError.value = SAVE_FAILED_MESSAGE
            }
        }
        // Recorded before the write runs, so a later update replaces it and retrySave only re-runs
        // the most recent write.
        lastFailedWrite = write
        viewModelScope.launch { write() }
    }

    /**
     * The null initializer runs after uiState; nothing calls update during construction, so it
     * resets nothing.
     */
    private var lastFailedWrite: (suspend () -> Unit)? = null

    private data class Extras(
        val saveError: String?,
        val reconnectOutcome: SettingsPresenter.ReconnectOutcome?,
        val hopOffer: List<HopOffer>,
        val lockdown: LockdownStatus,
        val connectOnBoot: Boolean,
        val noticeConsent: NoticeConsentState = NoticeConsentState.ON,
        val networkAware: Boolean = true,
    )

    private companion object {
        /**
         * Upstream flows stay collected for 5 s after the last subscriber leaves, so a brief
         * unsubscribe does not restart them.
         */
        const val STOP_TIMEOUT_MILLIS: Long = 5_000
        const val POLL_INTERVAL_MILLIS: Long = 1_000
        const val RECONNECT_TIMEOUT_MILLIS: Long = 20_000
        /**
         * A getter, so the string is looked up on each failure.
         */
        val SAVE_FAILED_MESSAGE: String get() = L10n.str(R.string.settings_save_failed_message)
    }
}

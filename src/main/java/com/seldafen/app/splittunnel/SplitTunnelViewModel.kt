package com.seldafen.app.splittunnel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.seldafen.app.R
import com.seldafen.app.l10n.L10n
import com.seldafen.core.wire.SplitTunnelMode
import com.seldafen.core.wire.TunnelSettings
import com.seldafen.tunnel.service.TunnelSettingsGateway
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Per-app routing for the tunnel, read from and written through [TunnelSettingsGateway].
 *
 *  - **Route all apps** — the master switch, stored as [TunnelSettings.routeAllApps].
 *  - **Split tunneling** — the picked list follows the settings' effective mode: the
 *    included apps in Include mode, otherwise the excluded apps.
 */
class SplitTunnelViewModel(context: Context) : ViewModel() {

    private val appContext = context.applicationContext

    /** The full installed-app list, before filtering. */
    private val allApps = MutableStateFlow<List<InstalledApp>>(emptyList())
    private val loading = MutableStateFlow(true)
    internal val query = MutableStateFlow("")
    private val showSystemApps = MutableStateFlow(false)
    /** Non-null after a save has failed; [retrySave] clears it. */
    private val saveError = MutableStateFlow<String?>(null)

    private val filteredApps: Flow<List<InstalledApp>> =
        combine(allApps, query, showSystemApps, InstalledAppsSource::visible)

    /**
     * Recomputed whenever settings, the filtered list, the system-app toggle, loading or the error
     * changes. Until the first combination arrives, subscribers see SplitTunnelUiState.EMPTY.
     */
    val uiState: StateFlow<SplitTunnelUiState> =
        combine(
            TunnelSettingsGateway.settings(appContext),
            filteredApps,
            showSystemApps,
            loading,
            saveError
        ) { settings, apps, showSystem, isLoading, error ->
            val mode = settings.effectiveSplitTunnelMode
            SplitTunnelUiState(
                routeAllApps = settings.routeAllApps,
                mode = mode,
                selectedApps = if (mode == SplitTunnelMode.INCLUDE) {
                    settings.includedApps
                } else {
                    settings.excludedApps
                }.toSet(),
                visibleApps = apps,
                showSystemApps = showSystem,
                isLoadingApps = isLoading,
                saveError = error
            )
        }.stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS),
            initialValue = SplitTunnelUiState.EMPTY
        )

    init {
        // Load the installed-app list once, then clear the loading flag.
        viewModelScope.launch {
            // The loading flag stays true until this list has been assigned.
            allApps.value = InstalledAppsSource.load(appContext)
            loading.value = false
        }
    }

    fun setQuery(text: String) {
        query.value = text
    }

    fun setShowSystemApps(enabled: Boolean) {
        showSystemApps.value = enabled
    }

    fun setRouteAllApps(enabled: Boolean) {
        save { it.copy(routeAllApps = enabled) }
    }

    fun setMode(mode: SplitTunnelMode) {
        // Picking a mode also switches off Route all apps, in the same single update.
        save { it.copy(routeAllApps = false, splitTunnelMode = mode) }
    }

    fun toggleApp(packageName: String) {
        save { it.withSplitAppToggled(packageName) }
    }

    /**
     * Each call launches its own update. A success clears any earlier error; only IOException is
     * turned into the message.
     */
    private fun save(transform: (TunnelSettings) -> TunnelSettings) {
        viewModelScope.launch {
            try {
                TunnelSettingsGateway.update(appContext, transform)
                saveError.value = null
            } catch (e: IOException) {
                saveError.value = SAVE_FAILED_MESSAGE
            }
        }
    }

    /**
     * This clears the message only; it does not repeat the failed update.
     */
    fun retrySave() {
        saveError.value = null
    }

    private companion object {
        /** Message shown when a save fails. */
        val SAVE_FAILED_MESSAGE get() = L10n.str(R.string.settings_save_failed_message)
        /** How long the upstream flows stay active after the last subscriber leaves. */
        const val STOP_TIMEOUT_MILLIS = 5_000L
    }
}

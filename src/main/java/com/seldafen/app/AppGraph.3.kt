package com.seldafen.app

import android.content.Context
import com.seldafen.app.connect.ConnectGraph
import com.seldafen.app.locations.LocationSwitch
import com.seldafen.app.locations.SwitchCall
import com.seldafen.app.shell.IntentRouter
import com.seldafen.app.shell.SelectedLocation
import com.seldafen.app.shell.SelectedLocationStore
import com.seldafen.core.wire.ReasonCode
import com.seldafen.tunnel.identity.TunnelCatalog
import com.seldafen.tunnel.service.TunnelRuntime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class AppGraph : ConnectGraph {
    // ------------------------------------------------------------ state

    /** The running default-location resolution, shared by concurrent callers. */
    @Volatile
    private var inFlightResolve: Deferred<SelectedLocation?>? = null

    private val appContext: Context

    private val scope: CoroutineScope

    private val selectedLocationStore: SelectedLocationStore

    /** The in-memory pick; a [Pick] holding no location means the selection was cleared. */
    private val pick: MutableStateFlow<Pick?>

    /** The switch staged by [beginLocationSwitch], if any. */
    override val pendingSwitch: StateFlow<LocationSwitch.Switch?>
    private val _pendingSwitch: MutableStateFlow<LocationSwitch.Switch?>

    override val lastTunnelLocation: StateFlow<String?>

    /** The reason a switch was refused, if any. */
    override val switchRefused: StateFlow<ReasonCode?>

    val lastIssueFailure: StateFlow<ReasonCode?>

    /** Notice text for a refused switch, set via [setSwitchRefusedNotice]. */
    override val switchRefusedNotice: StateFlow<String?>
    private val _switchRefusedNotice: MutableStateFlow<String?>

    /** True while the selection is still being resolved; [awaitSettledSelection] waits on it. */
    private val resolvingLocation: MutableStateFlow<Boolean>

    /** The most recently connected location; used when nothing has been picked. */
    val lastConnected: StateFlow<SelectedLocation?>

    /** Epoch seconds at which the current connection began. */
    val connectedSinceEpochSeconds: StateFlow<Long>

    val pqOn: StateFlow<Boolean>

    override val router: IntentRouter

    // ------------------------------------------------------------ selection restore

    private suspend fun restoreOrResolveSelection() {
        try {
        // Restore the stored id if it is "smart" or still offered by the cached
        // catalog (unknown while no catalog is cached), unless something was
        // picked meanwhile.
        val storedId = selectedLocationStore.restorable { id ->
            if (id == "smart") true
            else TunnelCatalog.cached(appContext)?.locations?.any { it.id == id }
        }
        // A Pick(null) left by a clear is non-null here, so a stored id never overrides a clear
        // made during startup.
        if (storedId != null && pick.value == null) {
            pick.value = Pick(SelectedLocation(storedId, cityName(storedId)))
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
        selectedLocationValue()?.id?.takeIf { snapshot.value.connection.isUp() }

    /** The selection once [resolvingLocation] has settled. */
    suspend fun awaitSettledSelection(): SelectedLocation? =
        com.seldafen.app.automation.awaitSettledSelection(resolvingLocation) { selectedLocationValue() }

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
            runCatching { appDefault.resolve() }.getOrElse { e ->
                if (e is kotlinx.coroutines.CancellationException) throw e
                reportError(e)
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

}

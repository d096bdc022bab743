package com.seldafen.app.connect

import com.seldafen.app.account.Entitlement
import com.seldafen.app.locations.LocationSwitch
import com.seldafen.app.shell.ActionDispatcher
import com.seldafen.app.shell.AppSnapshot
import com.seldafen.app.shell.SelectedLocation
import com.seldafen.app.shell.SnapshotSource
import com.seldafen.core.wire.ReasonCode
import kotlinx.coroutines.flow.StateFlow

/**
 * The graph surface the Connect screen renders from.
 */
interface ConnectGraph : SnapshotSource {
    /**
     * The current app state the screen renders from.
     */
    val snapshot: StateFlow<AppSnapshot>
    val router: ActionDispatcher

    /** The live tunnel location id (null = disconnected). */
    val lastTunnelLocation: StateFlow<String?>

    /** The pending location switch (null = none). */
    val pendingSwitch: StateFlow<LocationSwitch.Switch?>
    /** A location-switch outcome arrived. */
    fun updatePendingSwitch(pending: LocationSwitch.Switch?)

    /** Guard check at tap time; default [GuardVerdict.Connect]. */
    suspend fun connectGuard(location: SelectedLocation): GuardVerdict = GuardVerdict.Connect

    /** A refused location switch and its notice. */
    val switchRefused: StateFlow<ReasonCode?>
    /**
     * The notice text shown with a refused switch; it is set through setSwitchRefusedNotice.
     */
    val switchRefusedNotice: StateFlow<String?>
    fun setSwitchRefusedNotice(text: String?)
    /**
     * Handles the refusal in switchRefused once it has been acted on.
     */
    fun consumeSwitchRefused()

    /** Switch to smart routing; default does nothing. */
    suspend fun useSmartRouting() {}

    /** The startup default location. */
    suspend fun resolveDefaultLocation(): SelectedLocation?

    /**
     * Retries resolving a location; `null` means none could be resolved.
     */
    suspend fun retryLocationResolution(): SelectedLocation?

    /** Resolves once the catalog bootstrap is done; default returns immediately. */
    suspend fun awaitCatalogBootstrap() {}

    /**
     * Offers a locked location to the user; the default returns `true`.
     */
    suspend fun offerLockedLocation(locked: GuardVerdict.Locked): Boolean = true

    /**
     * The current entitlement as a stream, so the screen updates when it changes.
     */
    val entitlement: StateFlow<Entitlement>
}

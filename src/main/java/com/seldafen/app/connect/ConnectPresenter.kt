package com.seldafen.app.connect

import com.seldafen.app.R
import com.seldafen.app.account.Entitlement
import com.seldafen.app.account.TrustState
import com.seldafen.app.l10n.L10n
import com.seldafen.app.locations.LocationSwitch
import com.seldafen.app.registry.FaultTileRegistry
import com.seldafen.app.shell.AppSnapshot
import com.seldafen.app.shell.ConnectOptimism
import com.seldafen.app.shell.SelectedLocation
import com.seldafen.core.state.AllowancePressure
import com.seldafen.core.state.Headline
import com.seldafen.core.state.HealthEntry
import com.seldafen.core.state.HealthSnapshot
import com.seldafen.core.state.ProofPhase
import com.seldafen.core.state.RepairPresentation
import com.seldafen.core.state.Truth
import com.seldafen.core.state.TunnelState
import com.seldafen.core.wire.ConnectionState
import com.seldafen.core.wire.ReasonCode
import com.seldafen.core.wire.Tier

/**
 * Pure: a snapshot in, the connect screen out. No IO, no framework.
 *
 * Everything reads the one [AppSnapshot].
 */
object ConnectPresenter {

    /**
     * The fault tile a NEEDS_YOU [Truth] names, built from the wire reason alone;
     * null for any other headline or an unknown reason.
     */
    private fun truthFault(truth: Truth): RepairPresentation.TileKind.Fault? {
        if (truth.headline != Headline.NEEDS_YOU) return null
        // runCatching turns any exception from fromNetId into null, so an unreadable reason gives
        // no truth tile and tileKind falls back to the registry.
        return truth.told?.let { runCatching { ReasonCode.fromNetId(it) }.getOrNull() }?.let {
            RepairPresentation.TileKind.Fault(HealthEntry(it))
        }
    }

    /** The truth's fault tile first, otherwise the registry's tile. */
    fun tileKind(health: HealthSnapshot, connection: ConnectionState): RepairPresentation.TileKind {
        // This return exits tileKind itself, so a truth fault always beats the registry, whatever
        // the connection says.
        health.truth?.let { truth -> truthFault(truth)?.let { return it } }
        return FaultTileRegistry.tile(
            visible = health.visible,
            stateReason = connection.reason,
            isUp = connection.isUp,
            isIdle = connection == ConnectionState.Idle || connection == ConnectionState.Stopping,
        )
    }

    private fun str(resId: Int, vararg args: Any?): String = L10n.str(resId, *args)

    /**
     * The proof-of-path row: a status line and an age line, both from the
     * daemon's [Truth]; null where the row is not drawn at all.
     */
    fun proofRowCopy(truth: Truth): Pair<String, String>? {
        val proof = truth.proof
        // This when covers every Headline, so a new headline value will not compile until it gets
        // a row here.
        return when (truth.headline) {
            Headline.WAITING_FOR_NETWORK ->
                str(R.string.connect_proof_not_verified) to str(R.string.connect_state_waiting_for_network)
            Headline.RECONNECTING ->
                str(R.string.connect_proof_not_verified) to str(R.string.connect_proof_checking_again)
            Headline.CONNECTING -> when {
                // Nothing sent yet: UNPROVEN means the server is still being reached, and any
                // other phase means a check is about to repeat.
                proof.phase == ProofPhase.UNPROVEN && proof.sent == 0 ->
                    str(R.string.connect_proof_reaching_server) to str(R.string.connect_proof_no_traffic_yet)
                proof.sent == 0 ->
                    str(R.string.connect_proof_checking_both_ways) to str(R.string.connect_proof_checking_again)
                else -> str(R.string.connect_proof_checking_both_ways) to
                    str(R.string.connect_proof_answered_count, proof.answered, proof.sent)
            }
            // PROVING while protected shows live counts instead of the verified line.
            Headline.PROTECTED -> if (proof.phase == ProofPhase.PROVING) {
                str(R.string.connect_proof_rechecking) to
                    str(R.string.connect_proof_answered_count, proof.answered, proof.sent)
            } else {
                val route = if (proof.backup) str(R.string.connect_proof_backup_route)
                else str(R.string.connect_proof_direct_route)
                str(R.string.connect_proof_verified_both_ways) to
                    if (proof.slow) str(R.string.connect_proof_slower_than_usual)
                    else str(R.string.connect_proof_route_checked, route, ageLabel(proof.evidenceAgeMs))
            }
            Headline.NEEDS_YOU -> null
        }
    }

    fun movedNotice(
        truth: Truth?,
        runningCity: String?,
        chosenLocation: SelectedLocation?,
    ): MovedNotice? {
        // A notice needs a truth that reports a move and a known running city.
        if (truth == null || !truth.moved || runningCity == null) return null
        // The smart pick has no fixed target to offer.
        val switched = chosenLocation?.id == "smart"
        return MovedNotice(
            fromCity = runningCity,
            fixTarget = chosenLocation?.takeIf { !switched },
            switched = switched,
        )
    }

    /** The age copy at human precision, in ten-second steps: ms never reach the screen. */
    private fun ageLabel(ms: Int?): String {
        if (ms == null) return str(R.string.connect_age_just_now)
        // Integer division truncates: 47_300 ms is 47 s and shows "40 seconds ago". 125_000 ms is
        // 125 s and shows 2 minutes. A negative age falls under the first branch and reads "just
        // now".
        val sec = ms / 1000
        return when {
            sec < 10 -> str(R.string.connect_age_just_now)
            sec < 60 -> str(R.string.connect_age_seconds_ago, (sec / 10) * 10)
            else -> str(R.string.connect_age_minutes_ago, sec / 60)
        }
    }

    /** The location-scoped reason of a fault tile, if any. */
    fun locationScopedCode(tileKind: RepairPresentation.TileKind, connection: ConnectionState): ReasonCode? =
        (tileKind as? RepairPresentation.TileKind.Fault)?.entry?.let { ReasonCopy.locationScopedCode(it, connection.reason) }

    /**
     * This is resolved on every access, not once when the object is first loaded.
     */
    val SWITCHING_WORD: String
        get() = str(R.string.connect_state_switching)

    /**
     * The line shown when a switch is refused, naming both ends:
     * from where and to where.
     */
    fun switchRefusedNotice(from: String, to: String): String =
        str(R.string.connect_switch_refused_notice, to, from)

    /**
     * This is resolved on every access, not once when the object is first loaded.
     */
    private val LOCATIONS_LOADING_LABEL: String
        get() = str(R.string.connect_locations_loading)

    /**
     * The connect headline: a renewal gap while up wins, then the daemon's
     * [Truth] words while up, then the neutral override, then the state word.
     *
     * [sessionEndsSoon] swaps the protected word for the renewal warning's words
     * only — the state stays Connected.
     */
    fun headline(connection: ConnectionState, health: HealthSnapshot, sessionEndsSoon: Boolean): String {
        // The renewal gap is checked before the truth, so it wins even when the daemon reports
        // PROTECTED.
        if (connection.isUp && ReasonCode.NE_RENEW_GAP.id in health.entries) {
            return ReasonCopy.of(ReasonCode.NE_RENEW_GAP).headline
        }
        val truth = health.truth
        if (connection.isUp && truth != null) {
            // NEEDS_YOU has no word, so it falls through to the neutral override and then to the
            // state word.
            truth.headline.fixedWord(sessionEndsSoon)?.let { return it }
        }
        // The override is reached only when the connection is not up, when there is no truth, or
        // when the truth has no word.
        return TunnelState.neutralHeadlineOverride(connection, health) ?: stateWord(connection, sessionEndsSoon)
    }

    /** The word for a [Truth] headline; null where the truth has no word of its own. */
    private fun Headline.fixedWord(sessionEndsSoon: Boolean): String? = when (this) {
        // Returning null here is what lets the headline fall through.
        Headline.NEEDS_YOU -> null
        Headline.WAITING_FOR_NETWORK -> str(R.string.connect_state_waiting_for_network)
        Headline.RECONNECTING -> str(R.string.connect_state_reconnecting)
        Headline.CONNECTING -> str(R.string.connect_state_connecting)
        Headline.PROTECTED ->
            if (sessionEndsSoon) ReasonCopy.of(ReasonCode.NE_SESSION_ENDS_SOON).headline
            else str(R.string.connect_state_protected)
    }

    fun stateWord(connection: ConnectionState, sessionEndsSoon: Boolean): String = when (connection) {
        ConnectionState.Idle -> str(R.string.connect_state_not_connected)
        ConnectionState.Preparing,
        ConnectionState.Authorizing,
        ConnectionState.Handshaking,
        -> str(R.string.connect_state_connecting)
        ConnectionState.Connected ->
            if (sessionEndsSoon) ReasonCopy.of(ReasonCode.NE_SESSION_ENDS_SOON).headline
            else str(R.string.connect_state_protected)
        ConnectionState.Reasserting -> str(R.string.connect_state_reconnecting)
        is ConnectionState.Degraded -> ReasonCopy.of(connection.code).headline
        is ConnectionState.Blocked -> ReasonCopy.of(connection.code).headline
        is ConnectionState.Revoked -> str(R.string.connect_state_session_ended)
        is ConnectionState.Failed -> ReasonCopy.of(connection.code).headline
        ConnectionState.Stopping -> str(R.string.connect_state_disconnecting)
    }

    /** Every wire reason that may clear once the entitlement changes. */
    val STALE_MONEY_CODES: Set<ReasonCode> = ReasonCode.entries.filter { it.clearsWithEntitlement }.toSet()

    /**
     * Whether the entitlement now resolves a money-related failure reason,
     * so the failure need not be shown any more.
     */
    fun resolvesStaleMoneyReason(code: ReasonCode, entitlement: Entitlement): Boolean {
        // The order matters. Entitled clears every listed code even under a block, and a block
        // keeps all of them when not entitled.
        if (code !in STALE_MONEY_CODES) return false
        val snapshot = entitlement.snapshot ?: return false
        if (snapshot.entitled) return true          // the money arrived — every reason clears
        if (snapshot.blocked != null) return false  // a block keeps the reason
        return when (code) {
            // Clears once connections remain.
            ReasonCode.CP_QUOTA_EXCEEDED,
            ReasonCode.SESSION_QUOTA_EXCEEDED,
            -> (entitlement.ticketsRemaining ?: 0L) > 0L
            // Clears once the tightest quota window has bytes left.
            ReasonCode.CP_DATA_CAP_REACHED ->
                (entitlement.tightestQuotaWindow?.remainingBytes ?: 0L) > 0L
            else -> false
        }
    }

    /** The allowance line for a non-entitled account; null when nothing is known or due. */
    fun allowanceLine(entitlement: Entitlement, nowEpochSeconds: Long): String? {
        // Nothing is shown until trust is known, there is a snapshot, the account is not entitled
        // and the ticket count is known.
        if (entitlement.trust == TrustState.UNKNOWN) return null
        val snapshot = entitlement.snapshot ?: return null
        if (snapshot.entitled) return null
        val left = entitlement.ticketsRemaining ?: return null
        val base = when {
            left > 0 -> str(R.string.connect_allowance_connections_left_today, left, snapshot.ticketsPerDay)
            else -> entitlement.ticketWaitSeconds(nowEpochSeconds)
                ?.let { str(R.string.connect_allowance_next_connection_in, formatAllowanceWait(it)) }
                ?: str(R.string.connect_allowance_more_later)
        }
        // Under quota pressure, the line also names the data left in the tightest window.
        val quota = entitlement.tightestQuotaWindow
        val pressure = entitlement.quotaPressure
        // A missing or COMFORTABLE pressure keeps the line to the connections text alone.
        return if (quota != null && pressure != null && pressure != AllowancePressure.COMFORTABLE) {
            val window = when (quota.window) {
                "day" -> str(R.string.connect_window_today)
                "week" -> str(R.string.connect_window_week)
                "month" -> str(R.string.connect_window_month)
                else -> str(R.string.connect_window_other)
            }
            str(
                R.string.connect_allowance_data_left,
                base,
                formatAllowanceBytes(quota.remainingBytes.coerceAtLeast(0L)),
                window,
            )
        } else {
            base
        }
    }

    private fun formatAllowanceBytes(bytes: Long): String {
        // Below 1024 the count is shown whole, with no decimal: 1023 reads "1023" plus the bytes
        // unit.
        if (bytes < 1024L) return "$bytes ${str(R.string.connect_unit_bytes)}"
        val ladder = listOf(R.string.connect_unit_kb, R.string.connect_unit_mb, R.string.connect_unit_gb, R.string.connect_unit_tb)
        var v = bytes.toDouble()
        var i = -1
        while (v >= 1024.0 && i < ladder.lastIndex) {
            v /= 1024.0
            i++
        }
        // The loop runs at least once here because bytes is at least 1024, so i is never -1 at
        // this point. The loop stops at TB, so 2^50 bytes reads "1024.0 TB". 1536 bytes reads "1.5
        // KB". The decimal mark follows the default locale.
        return "%.1f %s".format(v, str(ladder[i.coerceAtLeast(0)]))
    }

    private fun formatAllowanceWait(seconds: Long): String {
        // 3725 s gives 1 h 2 m. Leftover seconds are dropped, so 119 s reads as 1 minute.
        val h = seconds / 3600
        val m = (seconds % 3600) / 60
        // Under an hour the minutes are at least 1, so 45 s reads as 1 minute, never 0.
        return if (h > 0) str(R.string.connect_duration_hours_minutes, h, m) else str(R.string.connect_duration_minutes, m.coerceAtLeast(1))
    }

    /**
     * The exit label: the switch's route while switching, otherwise the selected
     * location, the loading hint while locations load, or the choose prompt.
     */
    fun exitLabel(
        selected: SelectedLocation?,
        locationSwitch: LocationSwitch.Switch?,
        locationsLoading: Boolean = false,
    ): String = when {
        // A switch in progress always names its route, even when a location is selected.
        locationSwitch != null -> LocationSwitch.route(locationSwitch)
        // The loading hint only replaces an empty selection; a selected name still shows during
        // load.
        selected == null && locationsLoading -> LOCATIONS_LOADING_LABEL
        else -> selected?.displayName ?: str(R.string.connect_choose_a_location)
    }

    /**
     * A resolved selection shows the city name; no selection during load shows the
     * loading hint; otherwise no subtitle.
     */
    fun locationSubtitle(
        selected: SelectedLocation?,
        @Suppress("UNUSED_PARAMETER") connection: ConnectionState,
        locationsLoading: Boolean,
    ): String? = when {
        selected != null -> selected.displayName
        locationsLoading -> LOCATIONS_LOADING_LABEL
        else -> null
    }

    fun present(
        snapshot: AppSnapshot,
        guess: ConnectOptimism.Guess,
        apparentIp: ApparentIpResult,
        locationSwitch: LocationSwitch.Switch?,
        switchRefusedNotice: String? = null,
        entitlement: Entitlement = Entitlement.UNKNOWN,
        nowEpochSeconds: Long = System.currentTimeMillis() / 1000,
        meshExit: String? = null,
    ): ConnectUiState {
        // The optimistic guess is applied on top of the shown state, before any stale-money check.
        val connection = ConnectOptimism.display(
            guess,
            TunnelState.shownState(snapshot.connection, snapshot.health),
        )
        // A failure the entitlement has since resolved reads as idle.
        val effectiveConnection = when {
            // A resolved stale failure is replaced before the tile, headline and allowance are
            // built, so none of them shows the cleared reason.
            connection is ConnectionState.Failed &&
                resolvesStaleMoneyReason(connection.code, entitlement) -> ConnectionState.Idle
            else -> connection
        }
        val sessionEndsSoon = ReasonCode.NE_SESSION_ENDS_SOON.id in snapshot.health.entries
        // Connect stays tappable while locations load, even with nothing selected yet.
        val connectGuessable = snapshot.locationsLoading ||
            ConnectOptimism.canGuessConnect(snapshot.selectedLocation != null)
        // This uses effectiveConnection, not connection, so the tile agrees with the state on
        // screen.
        val baseTile = tileKind(snapshot.health, connection = effectiveConnection)
        // A spent fault suppresses the allowance line and the location fix, and replaces the
        // headline.
        val spentFault = BackupRoutePresenter.isSpentFault(snapshot.health, baseTile)
        val tile = BackupRoutePresenter.tile(snapshot.health, baseTile)
        // The proof row is not drawn while a switch is underway.
        val truth = snapshot.health.truth
        // A switch hides the proof row, and the moved notice still reads the same truth.
        val proofRow = if (locationSwitch == null) truth?.let { proofRowCopy(it) } else null
        // The headline order is: an active switch, then a spent fault, then the normal headline. A
        // mesh exit overrides both the subtitle and the exit label.
        return ConnectUiState(
            displayedConnection = effectiveConnection,
            stateWord = if (locationSwitch != null) SWITCHING_WORD else
                if (spentFault) str(R.string.backup_card_title)
                else headline(effectiveConnection, snapshot.health, sessionEndsSoon),
            willDisconnectOnTap = effectiveConnection.tapDisconnects,
            canTap = effectiveConnection.isUp || connectGuessable,
            locationsLoading = snapshot.locationsLoading,
            locationSubtitle = meshExit?.let { exitName -> str(R.string.connect_location_via_exit, exitName) }
                ?: locationSubtitle(
                    selected = snapshot.selectedLocation,
                    connection = effectiveConnection,
                    locationsLoading = snapshot.locationsLoading,
                ),
            readout = ReadoutGrid(
                exitLabel = meshExit ?: exitLabel(
                    selected = snapshot.selectedLocation,
                    locationSwitch = locationSwitch,
                    locationsLoading = snapshot.locationsLoading,
                ),
                apparentIp = apparentIp,
                protocolLabel = str(R.string.connect_readout_protocol_value),
            ),
            tileKind = tile,
            switchAccessibleName = locationSwitch?.let { LocationSwitch.accessibleName(it) },
            switchRefusedNotice = switchRefusedNotice,
            pendingReconnectCount = snapshot.pendingReconnect.size,
            offersUpgrade = snapshot.offersUpgrade,
            entitlementKnown = snapshot.entitlementKnown,
            entitled = snapshot.entitled,
            renewing = snapshot.renewing,
            allowanceLine = if (spentFault) null else allowanceLine(
                entitlement = entitlement,
                nowEpochSeconds = nowEpochSeconds,
            ),
            selectedLocationId = snapshot.selectedLocation?.id,
            tier = snapshot.tier ?: Tier.FREE,
            locationScopedCode = if (spentFault) null else locationScopedCode(tile, effectiveConnection),
            proofTitle = proofRow?.first,
            proofSubtitle = proofRow?.second,
            movedNotice = movedNotice(
                truth = truth,
                runningCity = (snapshot.installedLocation ?: snapshot.selectedLocation)?.displayName,
                chosenLocation = snapshot.chosenLocation,
            ),
            offerSwitch = truth?.offerSwitch == true && locationSwitch == null,
            hopSetting = snapshot.hopSetting,
            backupRoute = BackupRoutePresenter.present(
                spentCard = spentFault,
                connected = effectiveConnection.isUp,
                proofOnBackup = truth?.proof?.backup == true,
                entitlement = entitlement,
                offersUpgrade = snapshot.offersUpgrade,
            ),
            // Shown only while the borrow is counted and this connect is up.
            borrowedLine = if (snapshot.health.borrowed && effectiveConnection.isUp) {
                str(R.string.connect_borrowed_line)
            } else {
                null
            },
        )
    }
}

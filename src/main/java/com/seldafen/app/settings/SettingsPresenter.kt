package com.seldafen.app.settings

import com.seldafen.app.registry.AppRegistry
import com.seldafen.app.registry.DnsEntryCheck
import com.seldafen.app.registry.SettingsRegistry
import com.seldafen.core.state.TunnelHostStatus
import com.seldafen.core.wire.ConnectionState
import com.seldafen.core.wire.ReasonCode
import com.seldafen.core.wire.TunnelSettings
import com.seldafen.core.wire.TunnelSettings.PendingChange

/**
 * Pure presentation logic for the settings screen: each rule is an ordinary
 * JVM-testable mapping with no Android dependency. This core only COMPUTES
 * (refusals, pending lists, outcomes); acting on the results is left to the
 * caller.
 */
object SettingsPresenter {

    /** The most custom DNS servers that are kept. */
    private const val MAX_CUSTOM_DNS = 3

    // ---- pending changes ---------------------------------------------

    /** The pending changes of [current] against [started], or `emptyList()`
     * when there is no started baseline yet.
     */
    fun pendingChanges(
        current: TunnelSettings,
        started: TunnelSettings?,
    ): List<PendingChange> =
        if (started == null) {
            // With no baseline, nothing counts as pending. Callers cannot tell this from "no
            // changes".
            emptyList()
        } else {
            SettingsRegistry.pending(current, started)
        }

    // ---- custom-DNS validation ---------------------------------------

    /**
     * Custom-DNS input partitioned into the survivors and the refusals.
     *
     * @property accepted the addresses that may be persisted, in input order,
     *   capped at three.
     * @property refused the ordered refusal codes of the entries the gate
     *   refused.
     * @property droppedSomeInput true when an entry that was not refused had
     *   to be dropped because the cap was already reached.
     */
    data class CustomDnsInput(
        val accepted: List<String>,
        val refused: List<ReasonCode> = emptyList(),
        val droppedSomeInput: Boolean = false,
    ) {
        /**
         * The refusal to report: the first code other than
         * `NE_DNS_SERVER_LOCAL`, otherwise the first refusal. `null` when
         * nothing was refused.
         */
        val firstRefusal: ReasonCode?
            get() = refused.firstOrNull { it != ReasonCode.NE_DNS_SERVER_LOCAL }
                ?: refused.firstOrNull()
    }

    /**
     * Parses [raw] with [TunnelSettings.parseServers] and runs every candidate
     * through [check]. An accepted entry is kept in the address form the check
     * returns, falling back to the candidate itself. At most
     * [MAX_CUSTOM_DNS] entries are kept.
     */
    fun validateCustomDns(
        raw: String,
        check: (String) -> DnsEntryCheck? = { AppRegistry.dnsCheckServer(it) },
    ): CustomDnsInput {
        val accepted = mutableListOf<String>()
        val refused = mutableListOf<ReasonCode>()
        var droppedSomeInput = false
        for (candidate in TunnelSettings.parseServers(raw)) {
            // Any verdict other than Refused counts as acceptance. Only an Accepted verdict can
            // replace the candidate's text.
            when (val verdict = check(candidate)) {
                is DnsEntryCheck.Refused -> refused += verdict.code
                else -> when {
                    // The cap applies only to entries that are not refused, so refusals keep being
                    // collected past it. Five candidates with one refused and four passing give 3
                    // accepted, 1 refused and droppedSomeInput true.
                    accepted.size == MAX_CUSTOM_DNS -> droppedSomeInput = true
                    else -> accepted += (verdict as? DnsEntryCheck.Accepted)?.address ?: candidate
                }
            }
        }
        return CustomDnsInput(accepted, refused, droppedSomeInput)
    }

    // ---- lockdown banner ---------------------------------------------

    /** True when the connection failed with `NE_PERMISSION_DENIED`, i.e. the
     * tunnel was torn down outside a user action. */
    fun wasTornDownOutsideUserAction(connection: ConnectionState): Boolean =
        connection is ConnectionState.Failed &&
            connection.code == ReasonCode.NE_PERMISSION_DENIED

    /**
     * Whether the lockdown warning should surface now: only when the tunnel
     * was torn down outside a user action and the banner has not been shown
     * yet.
     */
    fun shouldShowLockdownBanner(
        connection: ConnectionState,
        bannerAlreadyShown: Boolean,
    ): Boolean = !bannerAlreadyShown && wasTornDownOutsideUserAction(connection)

    // ---- instant apply -----------------------------------------------

    /** How a settings change chosen for instant apply reaches the wire. */
    enum class ReconnectMode {
        /** The established tunnel stays up and is replaced in place. */
        REPLACE_LIVE,

        /** No live tunnel exists, so there is nothing to keep alive: a full
         * stop then start. */
        HARD_RESTART,
    }

    /** How one instant-apply attempt resolved. */
    sealed interface ReconnectOutcome {

        /** A sample showed the tunnel connected. */
        data object Applied : ReconnectOutcome

        /** A replace-live apply that was refused while the tunnel never went
         * offline; [code] names why. */
        data class HeldBack(val code: ReasonCode) : ReconnectOutcome

        /** A hard-restart apply that timed out without coming back. */
        data class DidNotComeBack(val code: ReasonCode?) : ReconnectOutcome

        /** Not resolved yet. */
        data object InProgress : ReconnectOutcome
    }

    /**
     * The reconnect a settings apply needs: a connected or reasserting tunnel
     * is replaced in place; anything else means a hard restart.
     */
    fun reconnectMode(status: TunnelHostStatus): ReconnectMode =
        when (status) {
            // This must match the live test in shouldApplySplitTunnelOnLeave, which also treats
            // REASSERTING as live.
            TunnelHostStatus.CONNECTED,
            TunnelHostStatus.REASSERTING -> ReconnectMode.REPLACE_LIVE
            else -> ReconnectMode.HARD_RESTART
        }

    /** Classifies the observed samples of an apply attempt, each with whether a change still waits. */
    fun reconnectOutcome(
        mode: ReconnectMode,
        samples: List<Triple<TunnelHostStatus, ConnectionState, Boolean>>,
        timedOut: Boolean,
    ): ReconnectOutcome {
        // One Connected sample with no change waiting wins, whatever the mode, the timeout or the
        // later samples; a Connected sample while a change waits is the old tunnel.
        if (samples.any { (_, state, waiting) -> state == ConnectionState.Connected && !waiting }) {
            return ReconnectOutcome.Applied
        }
        val wentOffline = samples.any { (status, _) -> status == TunnelHostStatus.DISCONNECTED }
        // This is the reason of the last sample that has one, not necessarily the last sample.
        val newestReason = samples
            .lastOrNull { (_, state) -> state.reason != null }
            ?.second?.reason
        return when (mode) {
            // a reason while the tunnel never went offline means the new
            // settings were refused and the old tunnel survived
            ReconnectMode.REPLACE_LIVE ->
                when {
                    // Going offline means the old tunnel did not survive, so a reason seen then is
                    // not a refusal. In this mode timedOut is never read, and it never yields
                    // DidNotComeBack.
                    wentOffline || newestReason == null -> ReconnectOutcome.InProgress
                    else -> ReconnectOutcome.HeldBack(newestReason)
                }
            ReconnectMode.HARD_RESTART ->
                when {
                    // The code is null when no sample carried a reason.
                    timedOut -> ReconnectOutcome.DidNotComeBack(newestReason)
                    else -> ReconnectOutcome.InProgress
                }
        }
    }

    // ---- split tunnel: edit freely, apply once on leave --------------

    // the routing changes that are applied when leaving the split-tunnel screen
    private val splitTunnelChanges: Set<PendingChange> =
        setOf(
            PendingChange.ROUTE_ALL_APPS,
            PendingChange.SPLIT_TUNNEL_MODE,
            PendingChange.INCLUDED_APPS,
            PendingChange.EXCLUDED_APPS,
        )

    /**
     * Whether leaving the split-tunnel surface must apply: a pending
     * split-tunnel change AND a connected or reasserting tunnel. Not connected
     * means the edits are simply saved. [recreating] (a recreation, not a
     * genuine departure) holds the apply.
     */
    fun shouldApplySplitTunnelOnLeave(
        pending: List<PendingChange>,
        status: TunnelHostStatus,
        recreating: Boolean,
    ): Boolean {
        // A recreation is tested first, so it never applies, even with a live tunnel.
        if (recreating) return false
        val live =
            status == TunnelHostStatus.CONNECTED ||
                status == TunnelHostStatus.REASSERTING
        // Without a live tunnel there is nothing to apply to, and the edits only stay saved.
        if (!live) return false
        // Only the four routing changes trigger the apply. Any other pending change is left for
        // the normal apply path.
        return pending.any { change -> change in splitTunnelChanges }
    }
}

package com.seldafen.app.locations

import com.seldafen.app.R
import com.seldafen.app.l10n.L10n
import com.seldafen.app.shell.SelectedLocation
import com.seldafen.core.wire.ConnectionState
import com.seldafen.core.wire.ReasonCode

/**
 * The pure decision logic of a location switch.
 */
object LocationSwitch {

    /** Label shown when no exit location has been chosen. */
    val NOT_CHOSEN: String
        get() = L10n.str(R.string.locations_not_chosen)

    /**
     * The connection facts observed while a switch is in flight, grouped into
     * one value.
     */
    data class Observation(
        val kind: ConnectionState.Kind,
        val code: ReasonCode?,
        val carrying: String?,
        val evidenceAtEpochSeconds: Long?,
        val nowEpochSeconds: Long,
        val userDisconnected: Boolean,
        val refusedBeforeTeardown: ReasonCode?,
    )

    /** What tapping a location row should do. */
    enum class Outcome {
        NO_OP,
        UNREACHABLE,
        LOCKED,
        RELABEL,
        RESTART,
    }

    /** A switch from one selected location to another. */
    data class Switch(
        val from: SelectedLocation,
        val to: SelectedLocation,
        val startedAtEpochSeconds: Long,
        val gapAtEpochSeconds: Long? = null,
    )

    /** The terminal (or pending) result of a switch attempt. */
    sealed interface SwitchOutcome {
        /** No terminal evidence yet. */
        data object Pending : SwitchOutcome

        /** The switch reached the new location. */
        data object Landed : SwitchOutcome

        /** The connect attempt failed. */
        data class Failed(val code: ReasonCode?) : SwitchOutcome

        /** The attempt did not finish in time. */
        data object TimedOut : SwitchOutcome

        /** User-initiated stop. Not a failure. */
        data object Cancelled : SwitchOutcome

        /** The attempt was refused. */
        data class Refused(val code: ReasonCode?) : SwitchOutcome
    }

    /**
     * Checks run in order and the first match wins. Tapping the current location is always NO_OP,
     * even if it is unreachable or locked, and unreachable outranks locked. RESTART happens only
     * when the tunnel was up; otherwise the selection is just relabelled.
     */
    fun decide(
        current: String?,
        tapped: String,
        isLocked: Boolean,
        wasUp: Boolean,
        isUnreachable: Boolean = false,
    ): Outcome = when {
        tapped == current -> Outcome.NO_OP
        isUnreachable -> Outcome.UNREACHABLE
        isLocked -> Outcome.LOCKED
        wasUp -> Outcome.RESTART
        else -> Outcome.RELABEL
    }

    /**
     * While switching, this shows "From → To", with "…" until the destination is known, e.g.
     * "Paris → …". Otherwise a running exit outranks the selection, and NOT_CHOSEN covers neither.
     */
    fun exitName(
        switchingFrom: String?,
        selected: String?,
        running: String?,
    ): String = when {
        switchingFrom != null -> "$switchingFrom → ${selected ?: "…"}"
        running != null -> running
        else -> selected ?: NOT_CHOSEN
    }

    /** "From → To", or just the destination when both ends are the same location. */
    fun route(switch: Switch): String =
        if (switch.from.id == switch.to.id) {
            switch.to.displayName
        } else {
            "${switch.from.displayName} → ${switch.to.displayName}"
        }

    /**
     * Unlike route, this always names both ends, even when they share an id.
     */
    fun accessibleName(switch: Switch): String =
        L10n.str(
            R.string.locations_switching_accessible_name,
            switch.from.displayName,
            switch.to.displayName,
        )
}

/*
 * Models every notice the tunnel service can raise as one sealed class, whose subtypes carry just
 * the payload their text needs. For each notice, id gives a stable key built from its kind and
 * payload, title and body resolve localised strings from a Context on each call, and channel sorts
 * it into TunnelUpdates or AccountUpdates. Mesh notices branch again on the wrapped MeshEvent, and
 * Halted picks its body text through haltedBodyRes. The outer when blocks list the sealed subtypes
 * without else, so adding a subtype fails to compile until id, title, body and channel all handle
 * it.
 */
package com.seldafen.tunnel.service

import android.content.Context
import com.seldafen.core.wire.ReasonCode
import com.seldafen.tunnel.R
import com.seldafen.tunnel.mesh.MeshEvent

sealed class TunnelNotice {
    /** Stable key built from the notice kind and its payload. */
    val id: String
        get() =
            when (this) {
                is AllowanceLow -> "allowance.low.$remainingPercent"
                // Object notices like this one have a single fixed key, while payload notices vary
                // with their payload: AllowanceLow(15) above yields "allowance.low.15", and
                // NotFlowing and Halted with the same code still differ by prefix.
                AllowanceSpent -> "allowance.spent"
                Dropped -> "dropped"
                is NotFlowing -> "notflowing.${code.id}"
                is Halted -> "halted.${code.id}"
                BlockedOffline -> "blocked.offline"
                DataUseRequired -> "data_use_required"
                is BackupRouteSpent -> "backup.spent.$monthKey"
                is Mesh -> "mesh.${event.noticeKey}"
            }

    /** Localised from resources on every call. */
    fun title(context: Context): String =
        when (this) {
            is AllowanceLow -> context.getString(R.string.notice_allowance_low_title)
            AllowanceSpent -> context.getString(R.string.notice_allowance_spent_title)
            Dropped -> context.getString(R.string.notice_dropped_title)
            is NotFlowing -> context.getString(R.string.notice_not_flowing_title)
            is Halted -> context.getString(R.string.notice_halted_title)
            BlockedOffline -> context.getString(R.string.notice_blocked_offline_title)
            DataUseRequired -> context.getString(R.string.notice_data_use_required_title)
            is BackupRouteSpent -> context.getString(R.string.notice_backup_spent_title)
            is Mesh ->
                when (val e = event) {
                    is MeshEvent.FailedOver -> context.getString(R.string.notice_mesh_e1_title, exit)
                    is MeshEvent.Blocked -> context.getString(R.string.notice_mesh_e2_title, exit)
                    is MeshEvent.ShareEnded -> context.getString(R.string.notice_mesh_e3_title, exit)
                    is MeshEvent.GuestAccepted -> context.getString(R.string.notice_mesh_e4_title, other, exit)
                    is MeshEvent.ExitPaused -> context.getString(R.string.notice_mesh_e5_title, exit)
                    is MeshEvent.ShareEndsSoon -> context.getString(R.string.notice_mesh_e6_title, other, exit)
                    is MeshEvent.NewDevice -> context.getString(R.string.notice_mesh_e7_title)
                    is MeshEvent.DeviceJoined -> context.getString(R.string.notice_mesh_e9_title, other)
                    is MeshEvent.GuestAddedDevice ->
                        context.getString(
                            when (e.needsApprove) {
                                // needsApprove true selects the title variant with a code; any
                                // other value uses the plain one, and both get other and exit as
                                // format arguments.
                                true -> R.string.notice_mesh_e8_title_code
                                else -> R.string.notice_mesh_e8_title
                            },
                            other,
                            exit
                        )
                }
        }

    /**
     * Mirrors title per notice, but the Halted text depends on its reason code, and some mesh
     * bodies take fewer format arguments than their titles.
     */
    fun body(context: Context): String =
        when (this) {
            is AllowanceLow -> context.getString(R.string.notice_allowance_low_body, remainingPercent)
            AllowanceSpent -> context.getString(R.string.notice_allowance_spent_body)
            Dropped -> context.getString(R.string.notice_dropped_body)
            is NotFlowing -> context.getString(R.string.notice_not_flowing_body)
            is Halted -> context.getString(haltedBodyRes(code))
            BlockedOffline -> context.getString(R.string.notice_blocked_offline_body)
            DataUseRequired -> context.getString(R.string.notice_data_use_required_body)
            is BackupRouteSpent -> context.getString(R.string.notice_backup_spent_body)
            is Mesh ->
                when (val e = event) {
                    is MeshEvent.FailedOver -> context.getString(R.string.notice_mesh_e1_body, other)
                    is MeshEvent.Blocked -> context.getString(R.string.notice_mesh_e2_body)
                    is MeshEvent.ShareEnded -> context.getString(R.string.notice_mesh_e3_body)
                    is MeshEvent.GuestAccepted -> context.getString(R.string.notice_mesh_e4_body, other, exit)
                    is MeshEvent.ExitPaused -> context.getString(R.string.notice_mesh_e5_body)
                    is MeshEvent.ShareEndsSoon -> context.getString(R.string.notice_mesh_e6_body)
                    is MeshEvent.NewDevice -> context.getString(R.string.notice_mesh_e7_body, other)
                    is MeshEvent.GuestAddedDevice -> context.getString(R.string.notice_mesh_e8_body)
                    is MeshEvent.DeviceJoined -> context.getString(R.string.notice_mesh_e9_body)
                }
        }

    /** Exit trouble goes to TunnelUpdates, allowance/account to AccountUpdates. */
    val channel: String
        get() =
            when (this) {
                is AllowanceLow, AllowanceSpent, is Halted, DataUseRequired, is BackupRouteSpent -> "AccountUpdates"
                // The Mesh branch below ends in else, so any mesh event not listed there is filed
                // under AccountUpdates.
                Dropped, is NotFlowing, BlockedOffline -> "TunnelUpdates"
                // Mesh path losses count as tunnel trouble; the other mesh events are account news.
                is Mesh ->
                    when (event) {
                        is MeshEvent.FailedOver, is MeshEvent.Blocked, is MeshEvent.ShareEnded, is MeshEvent.ExitPaused -> "TunnelUpdates"
                        else -> "AccountUpdates"
                    }
            }

    /**
     * remainingPercent is both part of id and the format argument of the body text.
     */
    data class AllowanceLow(val remainingPercent: Int) : TunnelNotice()

    data object AllowanceSpent : TunnelNotice()

    /**
     * event picks the strings and channel; exit and other are only format arguments, and which
     * strings use them differs by event.
     */
    data class Mesh(val event: MeshEvent, val exit: String, val other: String) : TunnelNotice()

    data object Dropped : TunnelNotice()

    data class NotFlowing(val code: ReasonCode) : TunnelNotice()

    /**
     * Halted uses the same ReasonCode type as NotFlowing, but only Halted's text changes with the
     * code; NotFlowing's code reaches only its id.
     */
    data class Halted(val code: ReasonCode) : TunnelNotice()

    data object BlockedOffline : TunnelNotice()

    data object DataUseRequired : TunnelNotice()

    /**
     * monthKey appears only in id, giving one key per month key; the title and body ignore it.
     */
    data class BackupRouteSpent(val monthKey: Long) : TunnelNotice()

    companion object {
        /** Picks the halted body text by the reason the session was stopped. */
        fun haltedBodyRes(code: ReasonCode): Int =
            when (code) {
                // Example: Halted(CP_QUOTA_EXCEEDED) gets the allowance body, Halted(CP_SUSPENDED)
                // the subscription body, and any code not named here the generic body.
                ReasonCode.SESSION_QUOTA_EXCEEDED,
                ReasonCode.CP_QUOTA_EXCEEDED,
                ReasonCode.CP_DATA_CAP_REACHED -> R.string.notice_halted_body_allowance
                ReasonCode.SESSION_BILLING_CHARGEBACK,
                ReasonCode.CP_SUSPENDED -> R.string.notice_halted_body_subscription
                else -> R.string.notice_halted_body_generic
            }
    }
}

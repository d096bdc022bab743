package com.seldafen.core.state

import com.seldafen.core.wire.ConnectionState
import com.seldafen.core.wire.ReasonCode
import kotlin.math.abs

/**
 * Reduces the latest health snapshot, the platform-reported tunnel host
 * status and the last failure into the one connection state.
 */
object TunnelState {
    /**
     * A measurement is fresh only while a CONNECTED or REASSERTING tunnel lives
     * and its frame is less than six time units old.
     */
    fun healthIsFresh(healthAt: Long?, status: TunnelHostStatus, now: Long): Boolean {
        val tunnelLives = status == TunnelHostStatus.CONNECTED ||
            status == TunnelHostStatus.REASSERTING
        // abs also accepts a frame stamped ahead of now. With healthAt 100, now 105 is fresh and
        // now 106 or 94 is stale.
        return healthAt != null && tunnelLives && abs(now - healthAt) < 6
    }

    /** A fresh health snapshot decides; otherwise the host status does. */
    fun resolve(
        health: HealthSnapshot?,
        healthAt: Long?,
        status: TunnelHostStatus,
        failure: ReasonCode?,
        now: Long,
    ): ConnectionState {
        // A snapshot is never fresh outside a live tunnel, so a connecting or disconnected host
        // always falls through to the host status.
        if (health != null && healthIsFresh(healthAt, status, now)) return health.state
        return when (status) {
            // A recorded renew gap makes a connecting host read as reasserting.
            TunnelHostStatus.CONNECTING -> {
                // This reads a possibly stale snapshot. Comparing to true makes null health or
                // entries read as not reasserting.
                val reasserting = health?.entries?.containsKey(ReasonCode.NE_RENEW_GAP.id) == true
                if (reasserting) ConnectionState.Reasserting else ConnectionState.Preparing
            }
            // Without fresh health a connected host shows Handshaking, never Connected.
            TunnelHostStatus.CONNECTED -> ConnectionState.Handshaking
            TunnelHostStatus.REASSERTING -> ConnectionState.Reasserting
            TunnelHostStatus.DISCONNECTING -> ConnectionState.Stopping
            // A recorded failure shows only once the host is disconnected.
            TunnelHostStatus.DISCONNECTED -> failure?.let { ConnectionState.Failed(it) }
                ?: ConnectionState.Idle
        }
    }

    /** While connected, returns a neutral headline if any health entry
     * means nothing is passing; otherwise `null`. */
    fun neutralHeadlineOverride(
        state: ConnectionState,
        health: HealthSnapshot?,
    ): String? {
        if (state != ConnectionState.Connected || health == null) return null
        val blocked = health.entries.values
            .any { Verdicts.meansNothingIsPassing(it.code) }
        return if (blocked) "Checking the connection" else null
    }

    /**
     * The state to show: a connected state whose health headline is
     * reconnecting or waiting for network shows as reasserting.
     */
    fun shownState(
        state: ConnectionState,
        health: HealthSnapshot?,
    ): ConnectionState {
        // Only Connected is relabelled. Null health or truth leaves it unchanged.
        if (state != ConnectionState.Connected) return state
        val headlineWord = health?.truth?.headline
        return when (headlineWord) {
            Headline.RECONNECTING,
            Headline.WAITING_FOR_NETWORK,
            -> ConnectionState.Reasserting
            else -> state
        }
    }
}

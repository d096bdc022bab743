@file:JvmName("SessionProjectionKt")

package com.seldafen.tunnel.session

import com.seldafen.core.state.TunnelHostStatus
import com.seldafen.core.wire.ConnectionState
import com.seldafen.core.wire.ReasonCode
import com.seldafen.tunnel.service.TunnelNotice

// ── Presentation projection (pure) ───────────────────────────────────

// Maps a connection state to the tunnel host status; null means no
// status is published for it.
internal fun hostStatusOf(state: ConnectionState, tunnelUp: Boolean): TunnelHostStatus? = when (state) {
    // Idle maps to DISCONNECTED even when a tunnel is still up.
    ConnectionState.Idle -> TunnelHostStatus.DISCONNECTED
    // With the tunnel up, these states publish nothing and leave the current status as it is.
    ConnectionState.Preparing, ConnectionState.Authorizing ->
        if (tunnelUp) null else TunnelHostStatus.CONNECTING
    // With the tunnel up these states count as connected.
    ConnectionState.Handshaking, ConnectionState.Connected, is ConnectionState.Degraded,
    is ConnectionState.Blocked ->
        if (tunnelUp) TunnelHostStatus.CONNECTED else TunnelHostStatus.CONNECTING
    // Reasserting and Stopping map the same whatever the tunnel state.
    ConnectionState.Reasserting -> TunnelHostStatus.REASSERTING
    ConnectionState.Stopping -> TunnelHostStatus.DISCONNECTING
    // A failure while the tunnel is still up publishes nothing.
    is ConnectionState.Failed, is ConnectionState.Revoked ->
        if (tunnelUp) null else TunnelHostStatus.DISCONNECTED
}

// Picks the notice for a flushed code from the last snapshot and the
// host posture.
internal fun noticeFor(code: ReasonCode, snap: Snap?, posture: Posture): TunnelNotice? {
    // A renew gap always gives Dropped, whatever the snapshot or posture.
    if (code == ReasonCode.NE_RENEW_GAP) return TunnelNotice.Dropped
    // Budget codes are raised on the health snapshot, not posted.
    if (code == ReasonCode.NE_SESSION_ENDS_SOON || code == ReasonCode.SESSION_BUDGET_LOW) return null
    // With no snapshot yet, the session counts as not halted.
    val currentlyHalted = snap?.halted == true
    // Halted and OPEN gives Halted, and halted under any other posture gives NotFlowing. When not
    // halted, any posture but HOLD gives NotFlowing, and HOLD gives BlockedOffline.
    return when {
        currentlyHalted && posture == Posture.OPEN -> TunnelNotice.Halted(code)
        currentlyHalted || posture != Posture.HOLD -> TunnelNotice.NotFlowing(code)
        else -> TunnelNotice.BlockedOffline
    }
}

/*
 * Turns the raw connection state, an optional health snapshot and the location flag into the
 * tile's display data. TunnelState.shownState first picks the state to show, and that single state
 * drives both the owl expression and the word. Without a location, the tile is unavailable and
 * inactive but still shows that owl.
 */
package com.seldafen.app.tile

import com.seldafen.app.design.OwlExpression
import com.seldafen.core.state.HealthSnapshot
import com.seldafen.core.state.TunnelState
import com.seldafen.core.wire.ConnectionState

/**
 * Pure mapping from tunnel/location state to [TileDisplay].
 * `degraded` and `blocked` read as [TileWord.ATTENTION]; transient connection phases collapse
 * to [TileWord.CONNECTING]. No location ever shows [TileWord.NOT_CONNECTED] and counts as inactive.
 */
object TilePresenter {
    fun present(state: ConnectionState, health: HealthSnapshot?, hasLocation: Boolean): TileDisplay {
        val shown = TunnelState.shownState(state, health)
        val expression = OwlExpression.forConnection(shown.toDesignKind())
        if (!hasLocation) {
            return TileDisplay(
                available = false,
                active = false,
                word = TileWord.NOT_CONNECTED,
                willDisconnectOnTap = false,
                owlExpression = expression,
            )
        }
        // With no else branch, any new ConnectionState variant has to be given a word here before
        // this compiles.
        val word = when (shown) {
            is ConnectionState.Degraded, is ConnectionState.Blocked -> TileWord.ATTENTION
            ConnectionState.Connected -> TileWord.CONNECTED
            ConnectionState.Reasserting -> TileWord.RECONNECTING
            ConnectionState.Preparing, ConnectionState.Authorizing, ConnectionState.Handshaking -> TileWord.CONNECTING
            ConnectionState.Stopping -> TileWord.DISCONNECTING
            ConnectionState.Idle, is ConnectionState.Revoked, is ConnectionState.Failed -> TileWord.NOT_CONNECTED
        }
        // Active look and tap-to-disconnect come from the shown state rather than the raw one, so
        // they stay consistent with the chosen word.
        return TileDisplay(
            available = true,
            active = shown.isUp,
            word = word,
            willDisconnectOnTap = shown.tapDisconnects,
            owlExpression = expression,
        )
    }
}

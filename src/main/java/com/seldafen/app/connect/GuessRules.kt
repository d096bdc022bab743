package com.seldafen.app.connect

import com.seldafen.app.shell.AppSnapshot
import com.seldafen.app.shell.ConnectOptimism
import com.seldafen.core.state.TunnelHostStatus
import com.seldafen.core.wire.ReasonCode

/**
 * The optimistic guess after the host status changed. A Connecting guess holds while a user
 * attempt is in flight and the host is connecting, and ends on any other status; a Disconnecting
 * guess holds until the host is down.
 */
internal fun nextGuessAfterUserAttempt(
    userAttemptInFlight: Boolean,
    guess: ConnectOptimism.Guess,
    status: TunnelHostStatus,
): ConnectOptimism.Guess = when (guess) {
    ConnectOptimism.Guess.None -> ConnectOptimism.Guess.None
    ConnectOptimism.Guess.Connecting ->
        if (userAttemptInFlight && status == TunnelHostStatus.CONNECTING) guess else ConnectOptimism.Guess.None
    ConnectOptimism.Guess.Disconnecting ->
        if (status == TunnelHostStatus.DISCONNECTED) ConnectOptimism.Guess.None else guess
}

/**
 * The optimistic guess after the tunnel's own reports: a refused switch ends any guess, a
 * Disconnecting guess ends once no tunnel location is live; otherwise the guess is reconciled
 * against the real connection state.
 */
internal fun rideRouterStats(
    guess: ConnectOptimism.Guess,
    snapshot: AppSnapshot,
    lastTunnelLocation: String?,
    refused: ReasonCode?,
): ConnectOptimism.Guess = when {
    refused != null -> ConnectOptimism.Guess.None
    guess == ConnectOptimism.Guess.Disconnecting && lastTunnelLocation == null -> ConnectOptimism.Guess.None
    else -> ConnectOptimism.reconcile(guess, snapshot.connection)
}

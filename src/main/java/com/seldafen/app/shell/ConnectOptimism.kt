package com.seldafen.app.shell

import com.seldafen.core.wire.ConnectionState

/**
 * The optimistic state guess the Connection hero shows the instant the user taps Connect or
 * Disconnect, before the first real state is delivered.
 *
 * This is presentation-only state, kept off [AppSnapshot]. Pure, so callers don't re-implement it.
 */
object ConnectOptimism {
    /** What the hero should currently show beyond the real bus state. */
    sealed interface Guess {
        /** No optimistic guess in flight; display the real bus state as-is. */
        data object None : Guess

        /** Tapped Connect; expecting the bus to move toward Connected. */
        data object Connecting : Guess

        /** Tapped Disconnect; expecting the bus to move toward Idle. */
        data object Disconnecting : Guess
    }

    /**
     * The user just tapped Connect or Disconnect against [real]. Disconnect is always optimistic;
     * Connect is only optimistic when [canGuessConnect] allows it.
     */
    fun onTap(
        real: ConnectionState,
        canGuessConnect: Boolean,
    ): Guess =
        when {
            // Checked first, so a tap while the tunnel is up always yields Disconnecting, whatever
            // canGuessConnect says.
            real.isUp -> Guess.Disconnecting
            // Only from Idle or a terminal state can a tap start a connect. Any in-between state
            // gets no guess, and the hero keeps following the bus.
            real == ConnectionState.Idle || real.isTerminal ->
                if (canGuessConnect) Guess.Connecting else Guess.None
            else -> Guess.None
        }

    /**
     * The bus delivered [real]; does this guess still describe reality? Connecting's guess ends
     * once the real state has moved off Idle; Disconnecting's ends once the state is neither up
     * nor stopping.
     */
    fun reconcile(
        guess: Guess,
        real: ConnectionState,
    ): Guess =
        when (guess) {
            Guess.None -> Guess.None
            // Connecting holds only while the bus still reports Idle. Any other delivered state,
            // terminal ones included, drops the guess.
            Guess.Connecting -> if (real == ConnectionState.Idle) guess else Guess.None
            // Stopping keeps the guess alive because it is the state the guess already displays.
            Guess.Disconnecting ->
                if (real.isUp || real == ConnectionState.Stopping) guess else Guess.None
        }

    /** The state to display: the guess takes priority over [real]. */
    fun display(
        guess: Guess,
        real: ConnectionState,
    ): ConnectionState =
        when (guess) {
            Guess.None -> real
            // The optimistic frames reuse real bus states, so the hero needs no separate rendering
            // for a guess.
            Guess.Connecting -> ConnectionState.Preparing
            Guess.Disconnecting -> ConnectionState.Stopping
        }

    /** A Connect tap may be guessed only with a selection that isn't tier-locked. */
    fun canGuessConnect(
        hasSelection: Boolean,
        tierLocked: Boolean = false,
    ): Boolean = hasSelection && !tierLocked
}

package com.seldafen.tunnel.door

/**
 * The outcome of handling one event: the next state, plus whether a mint
 * should be placed.
 */
data class RefillOutcome(val state: RefillState, val mint: Boolean)

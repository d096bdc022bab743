package com.seldafen.tunnel.identity

/**
 * Where the client stands: its country code and whether its network is known.
 */
data class Placement(
    val cc: String,
    val netKnown: Boolean,
)

/*
 * Immutable tunnel settings row: hop count, relay choice, padding, port rotation, flags.
 */
package com.seldafen.tunnel.identity

data class MarketRow(
    val hops: Int,
    val useRelay: Boolean,
    val obfuscation: String,
    val padding: String,
    val portRotationSecs: Int,
    val pqPsk: Boolean,
    val mtuLadder: Boolean,
)

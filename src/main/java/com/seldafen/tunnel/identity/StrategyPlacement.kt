package com.seldafen.tunnel.identity

/** A connection placement: the [cc], an obfuscation label, and whether a relay is used. */
data class StrategyPlacement(
    val cc: String,
    val obfuscation: String,
    val useRelay: Boolean,
)

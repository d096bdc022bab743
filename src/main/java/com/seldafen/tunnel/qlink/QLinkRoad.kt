package com.seldafen.tunnel.qlink

/**
 * A road's kind and its state.
 */
data class QLinkRoad(val kind: String, val state: String)

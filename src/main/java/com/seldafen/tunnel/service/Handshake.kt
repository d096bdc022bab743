package com.seldafen.tunnel.service

/**
 * Handshake state of the tunnel: whether a handshake has ever completed and
 * whether the latest one is still fresh.
 */
data class Handshake(val everCompleted: Boolean, val fresh: Boolean)

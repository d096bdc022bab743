/*
 * Records one identity epoch: its tier, SPKI bytes and validity times.
 */
package com.seldafen.tunnel.identity

import com.seldafen.core.wire.Tier

data class EpochEntry(
    val id: String, val tier: Tier, val spki: ByteArray,
    val startedAt: Long, val expiresAt: Long,
)

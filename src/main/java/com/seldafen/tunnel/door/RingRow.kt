package com.seldafen.tunnel.door

import com.seldafen.core.wire.Tier

/**
 * One ring key in the shape the brain reads.
 */
data class RingRow(
    val nonce: String,
    val key: String,
    val epochId: String,
    val tier: Tier,
    val mintedAt: Long,
    val ttlSecs: Long,
    val stamp: RingStamp,
)

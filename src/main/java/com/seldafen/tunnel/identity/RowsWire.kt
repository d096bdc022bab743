package com.seldafen.tunnel.identity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wire format of the rows payload. `ip_pools` may be absent and then defaults to an
 * empty list.
 */
@Serializable
internal data class RowsWire(
    @SerialName("generated_at") val generatedAt: Long,
    @SerialName("expires_at") val expiresAt: Long,
    val locations: List<RowWire>,
    @SerialName("ip_pools") val ipPools: List<PoolWire> = emptyList(),
)

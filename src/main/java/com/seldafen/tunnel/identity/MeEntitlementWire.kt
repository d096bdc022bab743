package com.seldafen.tunnel.identity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The entitlement record as it arrives on the wire: the tier name and the
 * maximum hop count, each with a default when absent.
 */
@Serializable
internal data class MeEntitlementWire(
    val tier: String = "",
    @SerialName("max_hops") val maxHops: Int = 1,
)

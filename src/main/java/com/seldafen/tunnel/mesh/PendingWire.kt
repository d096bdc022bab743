/*
 * Serializable pending-member record; member_id must be present, while absent name and kind keys
 * decode to their defaults.
 */
package com.seldafen.tunnel.mesh

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class PendingWire(
    @SerialName("member_id") val memberId: String,
    val name: String = "",
    val kind: String = "computer",
)

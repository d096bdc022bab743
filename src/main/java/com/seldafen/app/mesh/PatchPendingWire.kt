/*
 * Serializable pending-member record; JSON key member_id fills memberId, and name defaults to
 * empty.
 */
package com.seldafen.app.mesh

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PatchPendingWire(
    @SerialName("member_id") val memberId: String,
    val name: String = "",
)

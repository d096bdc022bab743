package com.seldafen.app.mesh

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wire shape of the mesh welcome for this member. [memberId] and [state] are
 * required; [addr4], [meshid] and [dns] default to empty when absent.
 */
@Serializable
data class WelcomeYouWire(
    @SerialName("member_id") val memberId: String,
    val state: String,
    val addr4: String = "",
    val meshid: String = "",
    val dns: String = "",
)

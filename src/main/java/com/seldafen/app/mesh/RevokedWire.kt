package com.seldafen.app.mesh

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Wire message telling that a grant was revoked. */
@Serializable
internal data class RevokedWire(
    val t: String,
    @SerialName("grant_id") val grantId: String,
)

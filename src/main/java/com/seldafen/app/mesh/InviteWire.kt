package com.seldafen.app.mesh

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** JSON wire form of a minted invite, tagged by [t]. */
@Serializable
internal data class InviteWire(
    val t: String,
    @SerialName("grant_id") val grantId: String,
    val secret: String,
    val code: String,
    @SerialName("secret_exp") val secretExp: Long,
    @SerialName("code_exp") val codeExp: Long,
)

package com.seldafen.app.mesh

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** PATCH `members` element (snake_case keys). */
@Serializable
data class PatchMemberWire(
    @SerialName("member_id") val memberId: String,
    val name: String,
    val dns: String,
    val addr4: String,
    val kind: String,
    @SerialName("joined_at") val joinedAt: Long = 0,
    @SerialName("public_name") val publicName: Boolean = false,
    @SerialName("exit_on") val exitOn: Boolean = false,
)

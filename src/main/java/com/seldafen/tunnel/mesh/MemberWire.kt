/*
 * Describes one mesh member as a serializable record, mapping its snake_case wire keys onto Kotlin
 * properties and giving defaults for keys the payload leaves out.
 */
package com.seldafen.tunnel.mesh

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only memberId lacks a default, so decoding fails without "member_id". Any other absent key takes
 * its listed value; for example, a payload without "online" decodes as offline.
 */
@Serializable
internal data class MemberWire(
    @SerialName("member_id") val memberId: String,
    val name: String = "",
    val kind: String = "computer",
    val online: Boolean = false,
    @SerialName("exit_on") val exitOn: Boolean = false,
    @SerialName("dns_name") val dnsName: String? = null,
    @SerialName("mesh_addr") val meshAddr: String = "",
    @SerialName("is_self") val isSelf: Boolean = false,
    val path: String? = null,
    @SerialName("using_now") val usingNow: Int = 0,
    @SerialName("public_name") val publicName: Boolean? = null,
    @SerialName("joined_at") val joinedAt: Long = 0,
    val verdict: String? = null,
)

package com.seldafen.tunnel.identity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Support ticket as sent over the wire: a code with its expiry and the
 * upload target it grants.
 */
@Serializable
internal data class SupportTicketWire(
    val code: String = "",
    @SerialName("expires_at") val expiresAt: Long = 0L,
    @SerialName("upload_tag") val uploadTag: String = "",
    @SerialName("upload_url") val uploadUrl: String = "",
)

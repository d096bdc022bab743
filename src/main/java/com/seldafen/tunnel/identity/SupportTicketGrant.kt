package com.seldafen.tunnel.identity

/**
 * A support-upload grant. [toString] exposes only [expiresAtEpochSeconds], so [code], [uploadTag]
 * and [uploadUrl] stay out of any printed form.
 */
data class SupportTicketGrant(
    val code: String,
    val expiresAtEpochSeconds: Long,
    val uploadTag: String,
    val uploadUrl: String,
) {
    /**
     * Without this override, the generated data class toString would print every constructor
     * property.
     */
    override fun toString(): String = "SupportTicketGrant(expiresAt=$expiresAtEpochSeconds)"
}

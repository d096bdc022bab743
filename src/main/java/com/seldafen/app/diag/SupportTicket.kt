package com.seldafen.app.diag

import kotlinx.serialization.Serializable

/**
 * A minted support ticket as seen by the app layer, as a plain
 * [kotlinx.serialization] [Serializable] value.
 */
@Serializable
data class SupportTicket(
    val code: String,
    val expiresAtEpochSeconds: Long,
    val uploadTag: String,
    val uploadUrl: String,
)

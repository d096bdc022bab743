package com.seldafen.app.diag

import kotlinx.serialization.Serializable

/**
 * Plaintext marker written next to a queued report file so a leftover can be
 * identified later: its support code, expiry, upload tag, upload URL and the
 * time it was queued.
 */
@Serializable
data class LeftoverReportMeta(
    val supportCode: String,
    val expiresAtEpochSeconds: Long,
    val uploadTag: String,
    val uploadUrl: String,
    val queuedAtEpochSeconds: Long,
)

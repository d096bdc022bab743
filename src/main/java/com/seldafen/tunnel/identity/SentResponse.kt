package com.seldafen.tunnel.identity

/** Status, body and optional retry-after seconds of a response. */
data class SentResponse(val status: Int, val body: String, val retryAfterS: Long? = null)

package com.seldafen.tunnel.service

/**
 * A controller-recorded halt with its strike count and the time it was
 * recorded, in seconds.
 */
data class LegacyHalt(val code: String, val strikes: Int, val atSeconds: Long)

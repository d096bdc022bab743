package com.seldafen.tunnel.door

/**
 * Registration progress: the hash, the failure count, the earliest time of the next attempt,
 * and the last transport failure.
 */
data class RegisterState(
    val hash: String? = null,
    val failures: Long = 0,
    val notBefore: Long = 0,
    val lastTransport: String? = null,
)

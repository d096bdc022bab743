package com.seldafen.tunnel.identity

/** A catalog document together with its signature. */
data class VerifiedCatalog(
    val document: ByteArray,
    val signature: ByteArray,
)

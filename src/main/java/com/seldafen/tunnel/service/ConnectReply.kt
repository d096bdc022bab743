package com.seldafen.tunnel.service

/**
 * The body of a successful connect exchange plus whether the request header
 * reached the network.
 */
data class ConnectReply(
    val body: String,
    val headerWasSent: Boolean,
) {
    /**
     * Leaves out the body, so printing or logging a reply never includes it.
     */
    override fun toString(): String = "ConnectReply(headerWasSent=$headerWasSent)"
}

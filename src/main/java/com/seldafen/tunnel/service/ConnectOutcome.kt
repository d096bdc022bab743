package com.seldafen.tunnel.service

import com.seldafen.core.wire.ConnectResponse

/**
 * The parsed connect response plus whether the request header reached the
 * network, and the decoded answer text (empty when there is none).
 */
data class ConnectOutcome(
    val response: ConnectResponse,
    val headerWasSent: Boolean,
    val answer: String = "",
) {
    /**
     * Leaves out the response and answer, so printing or logging an outcome never includes them.
     */
    override fun toString(): String =
        "ConnectOutcome(headerWasSent=$headerWasSent)"
}

package com.seldafen.tunnel.ip

import kotlinx.serialization.json.JsonObject

/** Connect-claim for the dedicated IP. Secret-safe toString. */
class ConnectClaim(
    val authorization: String,
    val sessionSk: ByteArray,
    val sessionPk: ByteArray,
    val ip: JsonObject,
    val wallet: String,
) {
    /**
     * A fixed string keeps the authorization and session keys out of logs.
     */
    override fun toString() = "ConnectClaim(..)"
}

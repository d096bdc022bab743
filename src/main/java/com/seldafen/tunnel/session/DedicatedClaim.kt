package com.seldafen.tunnel.session

import com.seldafen.core.wire.Voucher
import kotlinx.serialization.json.JsonObject

// A dedicated-ip claim: the voucher, its authorization and the ip answer. [toString] hides all
// fields so the authorization and the ip never reach a log.
internal class DedicatedClaim(
    val voucher: Voucher,
    val authorization: String,
    val ip: JsonObject,
) {
    /**
     * Not a data class, so no generated toString or equals exposes the fields.
     */
    override fun toString(): String = "DedicatedClaim(..)"
}

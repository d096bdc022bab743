package com.seldafen.core.wire

import kotlinx.serialization.Serializable

/** A via hop: country code and optional city. toString is redacted to keep hops out of logs. */
@Serializable
data class ViaBox(
    val cc: String,
    val city: String = "",
) {
    /**
     * Lists of boxes print redacted too, since List.toString uses each element's toString.
     */
    override fun toString(): String = "ViaBox(redacted)"
}

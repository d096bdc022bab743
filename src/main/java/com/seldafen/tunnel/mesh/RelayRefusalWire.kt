/*
 * Serializable relay refusal holding a required resets_at value decoded as a Long.
 */
package com.seldafen.tunnel.mesh

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class RelayRefusalWire(
    @SerialName("resets_at") val resetsAt: Long,
)

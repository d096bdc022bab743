/*
 * Holds a sharing flag and a list of exit platforms; absent keys decode to false or empty.
 */
package com.seldafen.tunnel.mesh

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class CapsWire(
    val sharing: Boolean = false,
    @SerialName("exit_platforms") val exitPlatforms: List<String> = emptyList(),
)

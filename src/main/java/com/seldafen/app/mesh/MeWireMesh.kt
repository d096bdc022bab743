/*
 * Holds the per-host mesh limits and relay class, decoded from the mesh sub-object of MeWire.
 */
package com.seldafen.app.mesh

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails when any of the three snake_case keys is missing.
 */
@Serializable
data class MeWireMesh(
    @SerialName("own_exit_max") val ownExitMax: Int,
    @SerialName("share_max_per_exit") val shareMaxPerExit: Int,
    @SerialName("relay_class") val relayClass: String,
)

package com.seldafen.app.mesh

import kotlinx.serialization.Serializable

/**
 * The exit part of a presence payload: `{ on, paused? }`.
 */
@Serializable
data class PresenceExitWire(
    val on: Boolean = false,
    val paused: String? = null
)

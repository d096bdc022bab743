/*
 * Serializable record; decoding fails unless id and state are present.
 */
package com.seldafen.tunnel.identity

import kotlinx.serialization.Serializable

/**
 * Absent city or country decode as empty strings.
 */
@Serializable
internal data class PoolWire(
    val id: String,
    val city: String = "",
    val country: String = "",
    val state: String,
)

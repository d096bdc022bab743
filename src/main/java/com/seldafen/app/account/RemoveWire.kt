/*
 * Describes the JSON result of a removal; snake_case keys map to camelCase fields.
 */
package com.seldafen.app.account

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys missing from the JSON take defaults: seatsMax becomes 10, and the other counts become 0.
 */
@Serializable
internal data class RemoveWire(
    val removed: Boolean = false,
    val platform: String? = null,
    val nickname: String? = null,
    @SerialName("seats_used") val seatsUsed: Long = 0,
    @SerialName("seats_max") val seatsMax: Long = 10,
    @SerialName("removals_left_today") val removalsLeftToday: Long = 0,
)

/*
 * Holds a preview response decoded with kotlinx.serialization, where SerialName maps the
 * snake_case JSON keys to camelCase properties. Every property has a default, so absent keys
 * decode to false, an empty string, null or an empty list.
 */
package com.seldafen.app.account

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Seat counts are nullable Longs, so a missing seats_used or seats_max reads as null rather than
 * zero.
 */
@Serializable
internal data class PreviewWire(
    val preview: Boolean = false,
    val outcome: String = "",
    @SerialName("account_id_last4") val accountIdLast4: String? = null,
    @SerialName("current_account_id_last4") val currentAccountIdLast4: String? = null,
    @SerialName("device_platform") val devicePlatform: String? = null,
    @SerialName("duplicate_subscription") val duplicateSubscription: Boolean = false,
    @SerialName("seats_used") val seatsUsed: Long? = null,
    @SerialName("seats_max") val seatsMax: Long? = null,
    @SerialName("seat_required") val seatRequired: Boolean = false,
    val removable: Boolean = false,
    @SerialName("seat_candidates") val seatCandidates: List<SeatCandidateWire> = emptyList(),
)

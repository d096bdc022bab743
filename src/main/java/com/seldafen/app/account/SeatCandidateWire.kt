/*
 * Serializable record of one seat candidate in wire form, where a missing nickname decodes as null
 * and missing flags decode as false.
 */
package com.seldafen.app.account

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SeatCandidateWire(
    val ref: String,
    val platform: String,
    val nickname: String? = null,
    @SerialName("active_this_month") val activeThisMonth: Boolean = false,
    @SerialName("pays_for_premium") val paysForPremium: Boolean = false,
)

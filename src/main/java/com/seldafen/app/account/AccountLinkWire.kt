package com.seldafen.app.account

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Typed wire model for the `account_link` blob:
 * `{linked, account_id_last4, seats_used, seats_max, removable, number_change}`. Every field is
 * optional; the nullable ones may be absent, so callers must handle null.
 *
 * The booleans default to `false`, so a blob that omits them still decodes.
 */
@Serializable
data class AccountLinkWire(
    val linked: Boolean = false,
    @SerialName("account_id_last4") val accountIdLast4: String? = null,
    @SerialName("seats_used") val seatsUsed: Long? = null,
    @SerialName("seats_max") val seatsMax: Long? = null,
    val removable: Boolean = false,
    @SerialName("number_change") val numberChange: Boolean = false,
)

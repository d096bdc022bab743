package com.seldafen.app.account

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized result of an account merge; every field is optional and falls
 * back to its default when absent.
 */
@Serializable
internal data class MergeWire(
    val merged: Boolean = false,
    @SerialName("devices_moved") val devicesMoved: Long = 0L,
    @SerialName("subscriptions_moved") val subscriptionsMoved: Long = 0L,
    @SerialName("into_account_id_last4") val intoAccountIdLast4: String? = null,
    @SerialName("account_number") val accountNumber: String? = null,
    @SerialName("shown_once") val shownOnce: Boolean = false,
)

package com.seldafen.app.account

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Flat wire body of the account-deletion preview. */
@Serializable
data class DeletePreviewWire(
    val preview: Boolean = false,
    @SerialName("account_id_last4") val accountIdLast4: String? = null,
    @SerialName("linked_devices") val linkedDevices: Int = 0,
    @SerialName("active_subscriptions") val activeSubscriptions: Int = 0,
)

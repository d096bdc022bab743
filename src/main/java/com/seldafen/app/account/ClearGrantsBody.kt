package com.seldafen.app.account

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Request body for clearing the grants of a vendor subscription. */
@Serializable
internal data class ClearGrantsBody(
    val vendor: String,
    @SerialName("vendor_subscription_id") val vendorSubscriptionId: String,
)

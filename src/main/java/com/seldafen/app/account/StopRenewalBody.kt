package com.seldafen.app.account

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// StopRenewalBody is the request body sent to stop auto-renewal.
@Serializable
internal data class StopRenewalBody(
    val vendor: String,
    @SerialName("vendor_subscription_id") val vendorSubscriptionId: String,
    val preview: Boolean = false,
)

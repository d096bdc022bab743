package com.seldafen.app.billing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The Google transaction body: the purchase token plus the product id.
 */
@Serializable
internal data class GoogleTransactionWire(
    @SerialName("purchase_token") val purchaseToken: String,
    @SerialName("product_id") val productId: String,
    // Optional; omitted from the encoded body while null.
    val intent: String? = null,
)

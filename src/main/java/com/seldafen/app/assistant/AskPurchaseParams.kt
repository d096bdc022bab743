package com.seldafen.app.assistant

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The purchase params: the billing [rail] (only "google" can be bought here) and the product to
 * buy. Both fields are required.
 */
@Serializable
data class AskPurchaseParams(
    val rail: String,
    @SerialName("product_id")
    val productId: String,
)

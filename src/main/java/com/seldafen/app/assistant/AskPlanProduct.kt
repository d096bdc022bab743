/*
 * Serializable product entry giving a sales rail, a product id and a rung label.
 */
package com.seldafen.app.assistant

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AskPlanProduct(
    val rail: String,
    @SerialName("product_id")
    val productId: String,
    val rung: String,
)

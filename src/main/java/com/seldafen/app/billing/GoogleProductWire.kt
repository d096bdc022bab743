/*
 * Serializable wire record for one product entry: JSON key product_id fills productId, and an
 * absent tier takes its default.
 */
package com.seldafen.app.billing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class GoogleProductWire(
    @SerialName("product_id") val productId: String,
    val tier: String = "",
)

/*
 * Serializable wire record for a products response; every field has a default, so absent keys
 * still decode, and app_account_token maps to the nullable appAccountToken.
 */
package com.seldafen.app.billing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class GoogleProductsResponseWire(
    val vendor: String = "google",
    val products: List<GoogleProductWire> = emptyList(),
    @SerialName("app_account_token") val appAccountToken: String? = null,
)

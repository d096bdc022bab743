package com.seldafen.app.account

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON wire model for account creation.
 */
@Serializable
internal data class CreateWire(
    @SerialName("account_number") val accountNumber: String? = null,
)

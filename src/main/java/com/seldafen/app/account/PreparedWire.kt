package com.seldafen.app.account

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wire shape of a prepared account: its number, the last four characters of its id,
 * the expiry time and the device count.
 */
@Serializable
internal data class PreparedWire(
    @SerialName("account_number") val accountNumber: String,
    @SerialName("account_id_last4") val accountIdLast4: String,
    @SerialName("expires_at") val expiresAt: Long,
    val devices: Long,
)

package com.seldafen.app.account

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized form of a number-change notice. The serial names are the stored keys, so they must not
 * change.
 */
@Serializable
data class NoticeWire(
    val code: String,
    val at: Long,
    @SerialName("account_id_last4") val accountIdLast4: String? = null,
    val vendor: String? = null,
    val platform: String? = null,
)

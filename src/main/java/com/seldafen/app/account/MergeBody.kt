package com.seldafen.app.account

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON body for an account merge request:
 * `{from_account_number, into_account_number?, preview?}`.
 */
@Serializable
internal data class MergeBody(
    @SerialName("from_account_number") val fromAccountNumber: String,
    @SerialName("into_account_number") val intoAccountNumber: String? = null,
    val preview: Boolean = false,
)

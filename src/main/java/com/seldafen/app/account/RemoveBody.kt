/*
 * Serializable payload with a required devicePkHash, an optional accountNumber and a preview flag
 * that defaults to false; the first two use snake_case serial names.
 */
package com.seldafen.app.account

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RemoveBody(
    @SerialName("device_pk_hash")
    val devicePkHash: String,
    @SerialName("account_number")
    val accountNumber: String? = null,
    val preview: Boolean = false,
)

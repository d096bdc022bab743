package com.seldafen.app.account

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Request body carrying the new account number to commit. */
@Serializable
internal data class CommitBody(
    @SerialName("new_account_number") val newAccountNumber: String,
)

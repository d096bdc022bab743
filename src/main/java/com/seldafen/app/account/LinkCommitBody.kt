package com.seldafen.app.account

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON keys are the snake_case names given by SerialName.
 */
@Serializable
internal data class LinkCommitBody(
    @SerialName("account_number") val accountNumber: String,
    /** The id of the device whose seat to release; null when none. */
    @SerialName("release_device") val releaseDevice: String? = null,
)

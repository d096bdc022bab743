package com.seldafen.app.account

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request body of a pair claim commit. [releaseDevice] is optional and
 * is omitted when null.
 */
@Serializable
internal data class PairClaimCommitBody(
    val code: String,
    @SerialName("release_device") val releaseDevice: String? = null,
)

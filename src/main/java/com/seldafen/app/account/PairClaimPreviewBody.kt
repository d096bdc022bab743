package com.seldafen.app.account

import kotlinx.serialization.Serializable

/** Request body of a pair claim with its `preview` flag. */
@Serializable
internal data class PairClaimPreviewBody(
    val code: String,
    val preview: Boolean,
)

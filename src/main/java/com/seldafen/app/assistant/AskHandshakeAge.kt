package com.seldafen.app.assistant

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Coarse age buckets of the last handshake. */
@Serializable
enum class AskHandshakeAge {
    /**
     * The serial names are the wire values; renaming a constant leaves them unchanged.
     */
    @SerialName("lt_2m") LT_2M,
    @SerialName("lt_10m") LT_10M,
    @SerialName("gt_10m") GT_10M,
    @SerialName("none") NONE,
}

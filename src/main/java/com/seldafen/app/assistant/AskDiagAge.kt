package com.seldafen.app.assistant

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Coarse bucket of how long ago a diagnostic event was seen.
 */
@Serializable
enum class AskDiagAge {
    /**
     * SerialName values are the wire form, so renaming a constant keeps JSON unchanged.
     */
    @SerialName("lt_1m") LT_1M,
    @SerialName("lt_10m") LT_10M,
    @SerialName("lt_1h") LT_1H,
    @SerialName("lt_24h") LT_24H,
    @SerialName("older") OLDER,
}

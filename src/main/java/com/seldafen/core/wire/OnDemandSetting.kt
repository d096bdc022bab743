package com.seldafen.core.wire

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Connect-on-demand policy, serialized as the exact strings given by the serial names.
 */
@Serializable
enum class OnDemandSetting {
    @SerialName("never")
    NEVER,

    /**
     * Only this name is camelCase; the wire string must match exactly.
     */
    @SerialName("untrustedWiFi")
    UNTRUSTED_WIFI,

    @SerialName("always")
    ALWAYS,
}

/*
 * Serializable DNS options, where each @SerialName fixes the string that is written and read, so
 * renaming a constant leaves the wire format unchanged.
 */
package com.seldafen.core.wire

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class DNSChoice {
    @SerialName("automatic")
    AUTOMATIC,

    @SerialName("adGuard")
    AD_GUARD,

    @SerialName("adGuardFamily")
    AD_GUARD_FAMILY,

    @SerialName("cloudflareMalware")
    CLOUDFLARE_MALWARE,

    @SerialName("cloudflareFamily")
    CLOUDFLARE_FAMILY,

    @SerialName("quad9")
    QUAD9,

    @SerialName("custom")
    CUSTOM
}

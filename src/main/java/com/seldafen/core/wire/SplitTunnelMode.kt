/*
 * Two split tunnel modes; @SerialName makes kotlinx.serialization encode each as a lowercase wire
 * string.
 */
package com.seldafen.core.wire

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Split tunnel modes. */
@Serializable
enum class SplitTunnelMode {
    @SerialName("include") INCLUDE,
    @SerialName("exclude") EXCLUDE,
}

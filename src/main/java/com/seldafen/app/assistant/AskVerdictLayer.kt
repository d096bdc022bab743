/*
 * Lists the layers of a connection path, each serialized under the lowercase snake_case name given
 * by its SerialName.
 */
package com.seldafen.app.assistant

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Connection-path layer.
 */
@Serializable
enum class AskVerdictLayer {
    @SerialName("local_network") LOCAL_NETWORK,
    @SerialName("isp") ISP,
    @SerialName("entry") ENTRY,
    @SerialName("relay") RELAY,
    @SerialName("exit") EXIT,
    @SerialName("unknown") UNKNOWN,
}

/*
 * Holds DNS servers and search domains; the latter reads the snake_case key, and absent keys
 * decode empty.
 */
package com.seldafen.tunnel.mesh

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class DnsWire(
    val servers: List<String> = emptyList(),
    @SerialName("search_domains") val searchDomains: List<String> = emptyList(),
)

/*
 * Describes a serializable refill record whose fields all have defaults, so absent keys decode as
 * null, false or zero.
 */
package com.seldafen.tunnel.service

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Two timestamp fields take snake_case keys through SerialName.
 */
@Serializable
data class RefillRow(
    val due: Long? = null,
    val deferred: Boolean = false,
    @SerialName("last_connect_at") val lastConnectAt: Long? = null,
    val failures: Int = 0,
    @SerialName("session_expires_at") val sessionExpiresAt: Long? = null,
)

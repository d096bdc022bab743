/*
 * Serializable device record whose platform and nickname both default to null when missing from
 * input.
 */
package com.seldafen.app.account

import kotlinx.serialization.Serializable

@Serializable
data class ReleasedDeviceWire(
    val platform: String? = null,
    val nickname: String? = null,
)

/*
 * Serializable payload pairing a device string with its new nickname.
 */
package com.seldafen.app.devices

import kotlinx.serialization.Serializable

@Serializable
data class RenameBody(
    val device: String,
    val nickname: String,
)

/*
 * Decoded rename reply whose device_pk_hash and nickname fields each default to null when missing.
 */
package com.seldafen.app.devices

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RenameResponseWire(
    @SerialName("device_pk_hash") val devicePkHash: String? = null,
    val nickname: String? = null,
)

/*
 * Decodes a module-internal change report with counts; no field has a default, so every key must
 * be present when decoding.
 */
package com.seldafen.app.account

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ChangedWire(
    val changed: Boolean,
    @SerialName("account_id_last4") val accountIdLast4: String,
    val devices: Long,
    val subscriptions: Long,
)

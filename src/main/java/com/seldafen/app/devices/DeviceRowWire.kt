/*
 * Holds one device row in serialized form, mapping snake_case keys to Kotlin properties through
 * SerialName; only devicePkHash and platform are required, so a payload lacking any other key
 * still decodes with that field's default.
 */
package com.seldafen.app.devices

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An absent createdAt becomes 0, but the other timestamps stay null, so only those can tell a
 * missing value from a real one.
 */
@Serializable
data class DeviceRowWire(
    @SerialName("device_pk_hash") val devicePkHash: String,
    val platform: String,
    val nickname: String? = null,
    @SerialName("created_at") val createdAt: Long = 0L,
    @SerialName("linked_at") val linkedAt: Long? = null,
    @SerialName("last_seen_day") val lastSeenDay: Long? = null,
    @SerialName("desired_location") val desiredLocation: String? = null,
    @SerialName("desired_at") val desiredAt: Long? = null,
    val confirmed: Boolean = false,
    @SerialName("applied_code") val appliedCode: String? = null,
    @SerialName("applied_seen_at") val appliedSeenAt: Long? = null,
    val quota: List<DeviceQuotaWire> = emptyList(),
    val blocked: String? = null,
    val mesh: DeviceMeshWire? = null
)

package com.seldafen.app.assistant

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Structured diagnostics snapshot.
 * `v`, `platform` and `verdicts` are always encoded, even at their defaults.
 */
@Serializable
data class AskDiagSnapshot(
    @EncodeDefault val v: Int = 1,
    @EncodeDefault val platform: String = "android",
    /** App version. */
    @SerialName("app_version") val appVersion: String,
    /** Device OS version. */
    @SerialName("os_version") val osVersion: String,
    @SerialName("connection_state") val connectionState: String,
    /** Subscription tier. */
    val tier: String,
    val hops: Int,
    val transport: String,
    @SerialName("access_method") val accessMethod: String,
    val health: List<AskHealthEntry>,
    @EncodeDefault val verdicts: List<AskDiagVerdict> = emptyList(),
    /** Recent error codes. */
    @SerialName("recent_codes") val recentCodes: List<String>,
    /** Hour bucket of the snapshot. */
    @SerialName("hour_bucket") val hourBucket: Long,
    /** Country code. */
    val market: String? = null,
    /** Core version, when known. */
    @SerialName("core_version") val coreVersion: String? = null,
    /** Recent events. */
    val events: List<AskDiagEvent> = emptyList(),
    /** Connection session. */
    val session: AskDiagSession? = null,
    /** System snapshot. */
    val system: AskDiagSystem? = null,
)

package com.seldafen.app.assistant

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One data-quota window of a status block: the [window] name, what is left of the cap, the cap,
 * and when the window resets (Unix seconds; 0 or less when it has no reset time).
 */
@Serializable
data class AskQuotaWindow(
    val window: String,
    @SerialName("remaining_bytes") val remainingBytes: Long,
    @SerialName("cap_bytes") val capBytes: Long,
    @SerialName("resets_at") val resetsAt: Long = 0L,
)

/*
 * Serializable payload that maps the JSON field resets_at to a Long.
 */
package com.seldafen.app.assistant

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AskStayFree(
    @SerialName("resets_at") val resetsAt: Long,
)

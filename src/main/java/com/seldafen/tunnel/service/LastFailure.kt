package com.seldafen.tunnel.service

import com.seldafen.core.wire.ReasonCode
import kotlinx.serialization.Serializable

/**
 * Last user-facing connect failure — the [ReasonCode]'s id plus when it hit.
 */
@Serializable
data class LastFailure(val reason: String, val at: Long) {
    /** The code to render. An id this build doesn't know degrades to the
        generic CP_INTERNAL code. */
    val code: ReasonCode
        get() = ReasonCode.entries.firstOrNull { it.id == reason } ?: ReasonCode.CP_INTERNAL
}

package com.seldafen.core.wire

import kotlinx.serialization.Serializable

/** Device push coordinates. */
@Serializable
data class Push(
    val ws: String,
) {
    /** Keeps [ws] out of any string interpolation. */
    override fun toString(): String = "Push(redacted)"
}

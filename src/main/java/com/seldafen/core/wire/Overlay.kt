package com.seldafen.core.wire

import kotlinx.serialization.Serializable

/** The account's inner overlay addresses. Redacted in [toString]. */
@Serializable
data class Overlay(
    val v4: String,
    val v6: String? = null,
) {
    /**
     * Hides v4 and v6 from logs; equals and copy still use them.
     */
    override fun toString(): String = "Overlay(redacted)"
}

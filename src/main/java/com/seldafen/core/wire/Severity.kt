package com.seldafen.core.wire

/**
 * Severity levels and their wire ids.
 */
enum class Severity(val id: String) {
    /**
     * The id strings are the wire values; renaming a constant leaves them unchanged.
     */
    INFO("info"),
    WARNING("warning"),
    ERROR("error"),
}

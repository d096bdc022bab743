package com.seldafen.app.account

/**
 * Overlap advice with its wire values. An unrecognised or missing value
 * parses as [UNKNOWN].
 */
enum class OverlapAdvice(val wireValue: String) {
    KEEP("keep"),
    CANCEL("cancel"),
    /**
     * An empty wire value matches this entry directly; null falls through to it.
     */
    UNKNOWN("");

    companion object {
        fun fromWire(raw: String?): OverlapAdvice =
            entries.firstOrNull { it.wireValue == raw } ?: UNKNOWN
    }
}

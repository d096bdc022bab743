package com.seldafen.app.assistant

/**
 * Resolves catalog keys to display text.
 */
fun interface AskKeyText {
    /** Returns null when [key] is unknown. */
    fun text(key: String, params: Map<String, Any>): String?
}

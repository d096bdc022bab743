package com.seldafen.app.registry

/**
 * A text with account numbers redacted, and whether anything was [redacted].
 */
data class Redacted(val text: String, val redacted: Boolean)

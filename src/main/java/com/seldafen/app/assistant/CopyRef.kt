package com.seldafen.app.assistant

/**
 * A reference to a localized copy string: `key` names the string and
 * `params` fill its placeholders.
 */
data class CopyRef(
    val key: String,
    val params: Map<String, Any> = emptyMap(),
)

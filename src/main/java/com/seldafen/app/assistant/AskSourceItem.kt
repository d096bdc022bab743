/*
 * Serializable source entry; a missing url decodes as null and a missing openable as false.
 */
package com.seldafen.app.assistant

import kotlinx.serialization.Serializable

@Serializable
data class AskSourceItem(
    val sid: String,
    val title: String,
    val domain: String,
    val url: String? = null,
    val openable: Boolean = false,
)

package com.seldafen.app.assistant

import kotlinx.serialization.Serializable

/** Optional page reference of an Ask context. */
@Serializable
data class AskContextPage(
    val key: String,
    val slug: String? = null,
)

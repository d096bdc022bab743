/*
 * Serializable pair of strings; both fields are required when decoding.
 */
package com.seldafen.app.assistant

import kotlinx.serialization.Serializable

@Serializable
data class AskSetSettingParams(
    val key: String,
    val value: String,
)

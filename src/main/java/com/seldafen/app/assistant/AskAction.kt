package com.seldafen.app.assistant

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/**
 * A structured action: its [kind] and optional JSON [params].
 */
@Serializable
data class AskAction(
    val kind: String,
    val params: JsonElement = JsonNull,
)

/*
 * Serializable wrapper for one screen string, required because it has no default.
 */
package com.seldafen.app.assistant

import kotlinx.serialization.Serializable

@Serializable
data class AskOpenScreenParams(
    val screen: String,
)

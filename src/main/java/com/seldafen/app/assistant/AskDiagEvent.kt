/*
 * Serializable record pairing a diagnostic code with its level, age bucket and count.
 */
package com.seldafen.app.assistant

import kotlinx.serialization.Serializable

@Serializable
data class AskDiagEvent(
    val code: String,
    val level: AskDiagLevel,
    val age: AskDiagAge,
    val count: Int,
)

/*
 * Holds one serializable health record: a code, its severity string and a count.
 */
package com.seldafen.app.assistant

import kotlinx.serialization.Serializable

@Serializable
data class AskHealthEntry(
    val code: String,
    val severity: String,
    val count: Int,
)

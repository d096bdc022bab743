/*
 * Holds one verdict as three strings plus the ids of its notes.
 */
package com.seldafen.core.log

data class VerdictLine(
    val state: String,
    val layer: String,
    val confidence: String,
    val noteIds: List<Int>,
)

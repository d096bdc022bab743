/*
 * Holds a serializable verdict of state, layer and confidence, plus note IDs and an MTU-probe flag
 * under snake_case keys.
 */
package com.seldafen.app.assistant

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When note_ids or mtu_probe_warranted is absent from the input, decoding uses an empty list or
 * false.
 */
@Serializable
data class AskDiagVerdict(
    val state: String,
    val layer: String,
    val confidence: String,
    @SerialName("note_ids") val noteIds: List<Int> = emptyList(),
    @SerialName("mtu_probe_warranted") val mtuProbeWarranted: Boolean = false,
)

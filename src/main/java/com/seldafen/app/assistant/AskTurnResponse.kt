package com.seldafen.app.assistant

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only actions and lang may be absent from the input; any other missing field fails decoding.
 */
@Serializable
data class AskTurnResponse(
    val v: Int,
    val ctx: String,

    @SerialName("turn_id")
    val turnId: String,

    val mode: AskMode,

    @Serializable(with = AskBlockListSerializer::class)
    val blocks: List<AskBlock>,

    /** Action payloads, keyed by string. An absent field decodes to an empty map. */
    val actions: Map<String, AskAction> = emptyMap(),

    val limits: AskLimitsWire,
    val lang: String? = null,
)

package com.seldafen.tunnel.service

import com.seldafen.core.wire.ReasonCode

/**
 * A typed diagnostic verdict: a [ReasonCode] plus fixed-ID note refs
 * ([noteIds]), never free text.
 */
data class VerdictSnapshot(
    /** The attributed root cause (a schema identifier, not prose). */
    val code: ReasonCode,
    /** The enforcement layer of the verdict. */
    val layer: String,
    /** Coarse confidence surface. */
    val confidence: String,
    /** Fixed note ids behind the verdict — IDs, never text. */
    val noteIds: List<Int>,
    /** Epoch seconds the verdict was produced. */
    val atEpochSeconds: Long,
)

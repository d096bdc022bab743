package com.seldafen.tunnel.door

import com.seldafen.core.wire.ReasonCode

/**
 * Answer facts callers need beside the doc, including the expiry and whether
 * the exit may move ([replan]).
 */
data class AnswerFacts(
    val transitIsEndpoint: Boolean,
    val hadTransitHop: Boolean,
    /** Whether the route rides a carrier session. */
    val onCarrier: Boolean,
    val pqWanted: Boolean,
    val shortfall: ReasonCode?,
    val carrierRefusal: ReasonCode?,
    val relayCause: String?,
    val expiresAt: Long,
    val install: String,
    val budgetBytes: Long?,
    val replan: Boolean,
    val carrierHint: String?,
)

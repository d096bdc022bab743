package com.seldafen.core.state

/** A snapshot of end-to-end proof progress. */
data class ProofView(
    val phase: ProofPhase,
    val answered: Int,
    val sent: Int,
    val evidenceAgeMs: Int?,
    val backup: Boolean,
    val slow: Boolean,
)

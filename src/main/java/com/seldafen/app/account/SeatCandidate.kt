package com.seldafen.app.account

/**
 * One seat as this client sees it: identity plus the liveness and premium-payment signals.
 */
data class SeatCandidate(
    /** Identifies the seat. */
    val ref: String,
    /** Registration platform of the seat. */
    val platform: String,
    val nickname: String?,
    /** Whether the seat was active this month. */
    val activeThisMonth: Boolean,
    /** Whether the seat counts toward the paid tier. */
    val paysForPremium: Boolean,
)

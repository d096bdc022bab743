package com.seldafen.app.account

import com.seldafen.core.state.AllowancePressure

/**
 * A [QuotaWindowWire] prepared for display, with the usage bar's values
 * resolved once.
 *
 * Holds display integers and an [AllowancePressure] enum only.
 */
data class QuotaRow(
    val window: String,
    val movedBytes: Long,
    val heldBytes: Long,
    val capBytes: Long,
    val displayFraction: Double,
    val isExhausted: Boolean,
    val pressure: AllowancePressure,
)

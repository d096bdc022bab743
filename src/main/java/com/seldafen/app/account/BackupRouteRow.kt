/*
 * Immutable snapshot of backup usage against a byte allowance, with reset time, display fraction,
 * pressure level and an optional upgrade offer.
 */
package com.seldafen.app.account

import com.seldafen.core.state.AllowancePressure

data class BackupRouteRow(
    val usedBytes: Long,
    val allowanceBytes: Long,
    val resetsAt: Long,
    val displayFraction: Double,
    val isExhausted: Boolean,
    val pressure: AllowancePressure,
    val offersUpgrade: Boolean,
    val isLow: Boolean = false,
    val upgrade: BackupUpgrade? = null,
)

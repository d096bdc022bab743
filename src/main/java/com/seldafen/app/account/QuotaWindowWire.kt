package com.seldafen.app.account

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One quota window as sent by the server. The byte counts use snake_case
 * names on the wire, set through [SerialName].
 *
 * "Moved" is drawn from `usedBytes - heldBytes`, not from `remainingBytes`.
 */
@Serializable
data class QuotaWindowWire(
    val window: String,
    @SerialName("cap_bytes") val capBytes: Long,
    @SerialName("used_bytes") val usedBytes: Long,
    @SerialName("held_bytes") val heldBytes: Long,
    @SerialName("remaining_bytes") val remainingBytes: Long,
) {
    /**
     * Settled traffic. Clamped at zero in case `held_bytes > used_bytes`.
     */
    val movedBytes: Long get() = (usedBytes - heldBytes).coerceAtLeast(0L)

    /**
     * Committed bytes: cap minus remaining, clamped to `[0, cap]` (with a
     * negative cap treated as zero).
     */
    val committedBytes: Long
        get() = (capBytes - remainingBytes).coerceIn(0L, capBytes.coerceAtLeast(0L))

    /** No remaining allowance in this window. */
    val isExhausted: Boolean get() = remainingBytes <= 0L
}

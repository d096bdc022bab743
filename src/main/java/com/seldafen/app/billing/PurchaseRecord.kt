package com.seldafen.app.billing

/**
 * A Play-confirmed purchase, normalized to the fields the rail needs: its [purchaseToken],
 * the [obfuscatedAccountId] attached to it, whether it [isAcknowledged], and when it was made.
 */
data class PurchaseRecord(
    val purchaseToken: String,
    /** All subscription product ids in this (possibly multi-line) purchase. */
    val productIds: List<String>,
    /** The purchase's lifecycle state. */
    val state: PurchaseState,
    val isAcknowledged: Boolean,
    val obfuscatedAccountId: String?,
    val purchaseTimeMillis: Long,
)

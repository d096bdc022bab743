package com.seldafen.app.billing

/**
 * Marks a purchase as switching an existing subscription, identified by [oldPurchaseToken],
 * to a new plan using the given [mode].
 */
data class SubscriptionReplacement(
    val oldPurchaseToken: String,
    val mode: ReplacementMode,
)

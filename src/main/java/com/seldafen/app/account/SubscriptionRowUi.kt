package com.seldafen.app.account

/**
 * The subscriptions section's screen-facing model for a single subscription row.
 */
data class SubscriptionRowUi(
    val vendor: String,
    val tierLabel: String,
    val state: SubscriptionState,
    val manageUrl: String?,
    val accessEndsAtEpochSeconds: Long,
    /** Whether the subscription auto-renews. */
    val renews: Boolean,
)

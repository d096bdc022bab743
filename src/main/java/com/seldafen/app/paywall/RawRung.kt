package com.seldafen.app.paywall

/**
 * The raw catalog item for a ladder rung: the product id, the selected base plan and offer
 * token, the display price and billing period, whether it is visible in the ladder, and the
 * free-trial length in days (null when the rung has no trial).
 */
data class RawRung(
    val productId: String,
    val basePlanId: String,
    val offerToken: String,
    val priceMicros: Long,
    val formattedPrice: String,
    val currencyCode: String,
    val billingPeriodIso8601: String,
    val visibleInLadder: Boolean,
    val trialDays: Int? = null,
)

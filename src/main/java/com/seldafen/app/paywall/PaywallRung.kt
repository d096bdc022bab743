/*
 * Holds one immutable subscription option: plan identifiers, duration, prices in micros and
 * display text.
 */
package com.seldafen.app.paywall

/**
 * Only trialDays has a default, null; every other field must be passed.
 */
data class PaywallRung(
    val productId: String,
    val basePlanId: String,
    val offerToken: String,
    val months: Int,
    val durationLabel: String,
    val formattedPrice: String,
    val priceMicros: Long,
    val monthlyEquivalentMicros: Long,
    val savingsPercent: Int?,
    val visible: Boolean,
    val trialDays: Int? = null
)

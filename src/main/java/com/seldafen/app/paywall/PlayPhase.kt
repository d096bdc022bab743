/*
 * One offer pricing phase: micro-unit price, display price, currency, ISO 8601 period.
 */
package com.seldafen.app.paywall

data class PlayPhase(
    val priceMicros: Long,
    val formattedPrice: String,
    val currencyCode: String,
    val billingPeriodIso8601: String,
)

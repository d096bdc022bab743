package com.seldafen.app.paywall

/**
 * Pure, Play-Billing-free math for the dynamic paywall: rung extraction,
 * savings percentages and the focal rung. Everything below works on flat
 * numbers ([PlayOffer], [RawRung], [PaywallRung]).
 */
object PaywallCalc {

    /** Coarse classification of a billing period given in months. */
    enum class PeriodUnit { MONTH, YEAR, OTHER }

    /**
     * Parse ISO-8601 billing periods of the form `PnY` or `PnM` into whole
     * months (a year is 12 months). Returns null for anything else.
     */
    internal fun parseIso8601Months(period: String): Int? {
        Regex("""^P(\d+)Y$""").find(period)?.let {
            // The pattern is anchored, so "P1Y" gives 12 but a combined period such as "P1Y6M"
            // gives null.
            return it.groupValues[1].toInt() * 12
        }
        Regex("""^P(\d+)M$""").find(period)?.let {
            return it.groupValues[1].toInt()
        }
        return null
    }

    /** Parse an ISO-8601 period into whole days (`P7D`, `P3W`). Null if unrecognised. */
    internal fun parseIso8601Days(period: String): Int? {
        Regex("""^P(\d+)D$""").find(period)?.let { return it.groupValues[1].toInt() }
        // Weeks become days, so "P3W" gives 21.
        Regex("""^P(\d+)W$""").find(period)?.let { return it.groupValues[1].toInt() * 7 }
        return null
    }

    /**
     * Rung extraction from Play base plans + offers, one [RawRung] per base plan.
     *
     *  - The offer used is the first tagged offer with at least two phases whose
     *    leading phase is free and has a parseable day length (a free trial);
     *    otherwise the base plan's offer without an offer id. Base plans with
     *    neither are skipped.
     *  - The rung price is the LAST phase of that offer (the recurring charge);
     *    offers without phases are skipped.
     *  - [RawRung.trialDays] is the free leading phase's length, if any.
     *  - [RawRung.visibleInLadder] is false for 6-month plans.
     */
    fun rawRungs(
        productId: String,
        offers: List<PlayOffer>,
    ): List<RawRung> = offers
        .groupBy { it.basePlanId }
        .mapNotNull { (basePlanId, offersForBase) ->
            // Prefer a trial-bearing offer; fall back to the plain base-plan offer.
            val preferred: Pair<PlayOffer, Int?> = offersForBase.firstNotNullOfOrNull { offer ->
                val first = offer.phases.firstOrNull()
                // A trial needs an offer id and at least two phases, so a recurring charge still
                // follows the free phase.
                if (offer.offerId != null && offer.phases.size >= 2 && first != null &&
                    first.priceMicros == 0L
                ) {
                    // A free leading phase whose length is not in days or weeks does not count as
                    // a trial. The search then moves on to the next offer.
                    parseIso8601Days(first.billingPeriodIso8601)?.let { offer to it }
                } else {
                    null
                }
            }
                ?: offersForBase.firstOrNull { it.offerId == null }?.let { it to null }
                ?: return@mapNotNull null
            // trialDays is null whenever the plain base-plan offer was picked.
            val (activeOffer, trialDays) = preferred

            // Rung price = the LAST phase of the active offer (the recurring charge).
            val rungPhase = activeOffer.phases.lastOrNull() ?: return@mapNotNull null

            RawRung(
                productId = productId,
                basePlanId = basePlanId,
                offerToken = activeOffer.offerToken,
                priceMicros = rungPhase.priceMicros,
                formattedPrice = rungPhase.formattedPrice,
                currencyCode = rungPhase.currencyCode,
                billingPeriodIso8601 = rungPhase.billingPeriodIso8601,
                // 6-month plans are kept out of the ladder.
                visibleInLadder = parseIso8601Months(rungPhase.billingPeriodIso8601) != 6,
                trialDays = trialDays,
            )
        }

    /** Classify a period length: 1 month, whole years, or anything else. */
    fun periodUnitKind(months: Int): PeriodUnit = when {
        months == 1 -> PeriodUnit.MONTH
        // The 1-month case is checked first. After it, any multiple of 12 counts as a year, so 24
        // gives YEAR and 6 gives OTHER.
        months % 12 == 0 -> PeriodUnit.YEAR
        else -> PeriodUnit.OTHER
    }

    /** Common months duration label for display (e.g. "1 month", "3 months", "1 year"). */
    internal fun durationLabel(months: Int): String = when {
        // A non-positive month count gives an empty label. For 12 the label is "1 year", and for
        // 24 it is "2 years".
        months <= 0 -> ""
        months % 12 == 0 -> "${months / 12} year${if (months / 12 == 1) "" else "s"}"
        months == 1 -> "1 month"
        else -> "$months months"
    }

    /** Map raw rungs with a positive month count to UI rungs with per-month price and savings %. */
    fun rungs(raw: List<RawRung>): List<PaywallRung> {
        // Rungs whose period is not whole months or years, or is zero, are dropped here. This also
        // keeps the division below from dividing by zero.
        val pairs = raw.mapNotNull { r ->
            parseIso8601Months(r.billingPeriodIso8601)?.takeIf { it > 0 }?.let { r to it }
        }
        // Baseline: the price of the cheapest 1-month rung, if any.
        val perMonthlyBaseline: Long? = pairs
            .filter { it.second == 1 }                           // 1-month rungs only
            .minOfOrNull { (r, _) -> r.priceMicros }             // cheapest 1-month price
        // Integer division truncates. 59_990_000 micros over 12 months gives 4_999_166. Against a
        // baseline of 9_990_000 that is floor(49.96), which is 49%.
        return pairs.map { (r, months) ->
            val perMonthly = r.priceMicros / months.toLong()
            // Savings % only against a positive baseline, and only when positive.
            val savings = perMonthlyBaseline?.takeIf { it > 0 }?.let { baseline ->
                (perMonthly < baseline).let {
                    if (it) {
                        val pct =
                            kotlin.math.floor((1.0 - (perMonthly.toDouble() / baseline)) * 100)
                                .toInt()
                        // Savings under 1% floor to 0 and are reported as null, not 0.
                        if (pct > 0) pct else null
                    } else null
                }
            }
            PaywallRung(
                productId = r.productId,
                basePlanId = r.basePlanId,
                offerToken = r.offerToken,
                months = months,
                durationLabel = durationLabel(months),
                formattedPrice = r.formattedPrice,
                priceMicros = r.priceMicros,
                monthlyEquivalentMicros = perMonthly,
                savingsPercent = savings,
                visible = r.visibleInLadder,
                trialDays = r.trialDays,
            )
        }
    }

    /**
     * Focal = the highest-savings-% rung; tie-break shorter months. Only among
     * visible rungs. Null only when no rung is visible.
     */
    fun focalRung(rungs: List<PaywallRung>): PaywallRung? {
        // Hidden rungs still carry a savings %, but they can never be focal.
        val visible = rungs.filter { it.visible }
        return visible.filter { it.savingsPercent != null }
            .sortedWith(
                compareByDescending<PaywallRung> { it.savingsPercent }
                    .thenBy { it.months },
            )
            .firstOrNull()
            // No rung has a savings %: fall back to the shortest visible rung.
            ?: visible.minByOrNull { it.months }
    }
}

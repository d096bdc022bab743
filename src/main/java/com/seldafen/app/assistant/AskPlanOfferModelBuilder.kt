/*
 * Turns an assistant plan-offer block and the paywall catalog into a display model made of copy
 * keys. build keeps only the block's products on the "google" rail and joins them by product id to
 * visible catalog rungs. Each distinct month count becomes a row through row and unit. The chosen
 * mode then decides which rows, terms, stay-free note and call to action appear. perMonthPrice
 * rewrites a rung's formatted price with its monthly equivalent.
 */
package com.seldafen.app.assistant

import com.seldafen.app.paywall.PaywallCatalogState
import com.seldafen.app.paywall.PaywallRung
import com.seldafen.core.wire.ReasonCode
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale

object AskPlanOfferModelBuilder {
    private const val GOOGLE = "google"
    private val DATA_CAP_CODE = ReasonCode.CP_DATA_CAP_REACHED.id
    /**
     * Finds the first number in a formatted price, either a single digit or digits with dot,
     * comma, apostrophe, space or no-break-space separators between them.
     */
    private val NUMBER = Regex("\\d[\\d.,'\u00A0\u202F ]*\\d|\\d")

    fun build(
        block: AskBlock.PlanOffer,
        catalog: PaywallCatalogState,
        entitled: Boolean,
        inert: Boolean,
        locale: Locale,
        timeText: (Long) -> String,
    ): PlanOfferModel {
        val google = block.products.filter { it.rail == GOOGLE }
        val rungs = (catalog as? PaywallCatalogState.Ready)?.rungs.orEmpty()
        // Keeps the first visible rung for each month count, in the order of the block's products.
        // A catalog that is not Ready yields no rungs, so it yields no tiers.
        val tiers = google
            .flatMap { product -> rungs.filter { it.productId == product.productId && it.visible } }
            .distinctBy { it.months }
            .map { row(it, locale) }
        // The order matters. Entitlement wins first. A block with no matching products is unpriced
        // even while the catalog loads. Only a Ready catalog with no visible matching rung falls
        // to unpriced after the loading check.
        val mode = when {
            entitled -> PlanOfferMode.ENTITLED
            google.isEmpty() -> PlanOfferMode.UNPRICED
            catalog == PaywallCatalogState.Loading -> PlanOfferMode.LOADING
            tiers.isEmpty() -> PlanOfferMode.UNPRICED
            else -> PlanOfferMode.READY
        }
        return PlanOfferModel(
            mode = mode,
            inert = inert,
            header = CopyRef("ask.plan.tier.premium"),
            trigger = block.triggerCode
                ?.takeIf { it == DATA_CAP_CODE }
                ?.let { CopyRef("ask.plan.trigger.data_cap") },
            rows = if (mode == PlanOfferMode.READY) tiers else emptyList(),
            periods = google.mapNotNull { product ->
                val p = product.rung
                // Periods come from the product's rung label: "6months" gives n = 6, and any other
                // label is dropped by mapNotNull.
                when {
                    p == "monthly" -> CopyRef("ask.plan.period.monthly")
                    p == "yearly" -> CopyRef("ask.plan.period.yearly")
                    else -> Regex("""^(\d+)months$""").find(p)
                        ?.let { CopyRef("ask.plan.period.months", mapOf("n" to it.groupValues[1].toInt())) }
                }
            }.distinct(),
            terms = if (mode == PlanOfferMode.ENTITLED) emptyList() else buildList {
                add(CopyRef("ask.plan.renews.google"))
                // The trial disclosure is added only when some tier has a trial. The refund text
                // is added only when the block lists it.
                if (tiers.any { it.trial != null }) add(CopyRef("ask.disclosure.trial"))
                if (block.disclosures.contains("ask.disclosure.refunds_google")) {
                    add(CopyRef("ask.disclosure.refunds_google"))
                }
            },
            stayFree = block.stayFree?.takeIf { mode != PlanOfferMode.ENTITLED }?.let {
                CopyRef("ask.plan.stay_free", mapOf("time" to timeText(it.resetsAt)))
            },
            cta = when (mode) {
                PlanOfferMode.ENTITLED -> null
                PlanOfferMode.UNPRICED -> CopyRef("ask.plan.see_prices")
                else -> CopyRef("ask.plan.continue")
            },
        )
    }

    private fun row(rung: PaywallRung, locale: Locale): PlanOfferRow {
        val unit = unit(rung.months)
        return PlanOfferRow(
            productId = rung.productId,
            period = when (rung.months) {
                1 -> CopyRef("ask.plan.period.monthly")
                12 -> CopyRef("ask.plan.period.yearly")
                else -> CopyRef("ask.plan.period.months", mapOf("n" to rung.months))
            },
            billed = CopyRef(
                "ask.plan.price_per",
                mapOf("price" to rung.formattedPrice, "period_unit" to unit),
            ),
            perMonth = if (rung.months > 1) {
                // Single-month rungs get no per-month line, because their billed price is already
                // monthly.
                perMonthPrice(rung)?.let { CopyRef("ask.plan.per_month", mapOf("price" to it)) }
            } else null,
            savings = rung.savingsPercent?.let { CopyRef("ask.plan.save", mapOf("percent" to it)) },
            trial = rung.trialDays?.let {
                CopyRef(
                    "ask.plan.trial_then",
                    mapOf("days" to it, "price" to rung.formattedPrice, "period_unit" to unit),
                )
            },
        )
    }

    private fun unit(months: Int): CopyRef = when (months) {
        1 -> CopyRef("ask.plan.unit.month")
        12 -> CopyRef("ask.plan.unit.year")
        else -> CopyRef("ask.plan.period.months", mapOf("n" to months))
    }

    internal fun perMonthPrice(rung: PaywallRung): String? {
        val price = rung.formattedPrice
        val hit = NUMBER.find(price) ?: return null
        val numberText = hit.value
        val separators = numberText.count { it == ',' || it == '.' }
        val lastSeparator = numberText.indexOfLast { it == ',' || it == '.' }
        val fractionDigits = if (lastSeparator >= 0) numberText.length - lastSeparator - 1 else 0
        // A single separator followed by three digits, as in "1.234", could be grouping or
        // decimal, so no per-month price is given.
        if (separators == 1 && fractionDigits == 3) return null
        val fractionSeparator = when {
            lastSeparator < 0 -> null
            fractionDigits in 1..2 -> numberText[lastSeparator]
            else -> null
        }
        // For "$59.99", the separator is '.' with two decimals, and 4999167 micros rounds
        // half-even to 5.00, giving "$5.00". A price with no separator gets a whole number.
        val decimalDigits = fractionSeparator?.let { fractionDigits } ?: 0
        val value = BigDecimal(rung.monthlyEquivalentMicros)
            .movePointLeft(6)
            .setScale(decimalDigits, RoundingMode.HALF_EVEN)
        // Values of 1000 or more give null, because the plain string would lack the grouping
        // separators of the original price.
        if (value >= BigDecimal(1000)) return null
        var formatted = value.toPlainString()
        if (decimalDigits > 0) {
            formatted = formatted.replace('.', fractionSeparator!!)
        }
        return price.replaceRange(hit.range, formatted)
    }
}

package com.seldafen.app.assistant

import java.util.Locale

/**
 * Copy resolution for the Assistant cards. It turns a block's wire args into
 * a [CopyRef] - a key plus plain, typed args - and resolves action labels
 * through [AskKeyText]. The locale-aware parts (amounts, dates) take the
 * formatter as a parameter.
 */
object AskCardCopy {

    /**
     * The confirmation summary for [block]: its `summary_key` with the args
     * already in its params. A missing arg is simply absent.
     */
    fun confirmSummary(
        block: AskBlock.Confirm,
        locale: Locale,
        dateText: (Long) -> String,
    ): CopyRef {
        // p may be null, in which case every lookup below is skipped and the summary carries only
        // its key.
        val p = block.params.obj()
        val args = mutableMapOf<String, Any>().apply {
            // tier and rail go in as nested CopyRefs, so they render through their own catalog
            // keys rather than as raw wire text.
            p?.str("tier")?.let { put("tier", CopyRef("ask.status.tier.$it")) }
            p?.long("until")?.let { put("until", dateText(it)) }
            // toInt() keeps the low 32 bits, so a days value beyond the Int range wraps.
            p?.long("days")?.let { put("days", it.toInt()) }
            p?.str("rail")?.let { put("rail", CopyRef("ask.plan.rail.$it.name")) }
        }
        // The amount and currency are added only when both are present.
        val minor = p?.long("amount_minor")
        val iso = p?.str("currency")
        // With only one of the two present, neither arg is added.
        if (minor != null && iso != null) {
            args["amount"] = AskFormat.minorAmount(minor, iso, locale)
            // Only the displayed currency is uppercased. minorAmount receives iso as it arrived.
            args["currency"] = iso.uppercase()
        }
        return CopyRef(block.summaryKey, args)
    }

    /** The optional effect line, when given. */
    fun confirmEffect(block: AskBlock.Confirm): CopyRef? =
        block.params.obj()?.str("effect_key")?.let(::CopyRef)

    /**
     * The note for a terminal [block], resolved from the result plus
     * whatever args the block carries.
     */
    fun outcome(block: AskBlock.Outcome, dateText: (Long) -> String): CopyRef {
        val p = block.params.obj()
        return when (block.result) {
            AskOutcomeResult.RESTORED -> when {
                // Branch order decides precedence: days, then tier with until, then rail. Params
                // carrying both days and rail render restored_days.
                p?.long("days") != null ->
                    CopyRef("ask.outcome.restored_days", mapOf("days" to p.long("days")!!.toInt()))
                // tier and until must both be present. Either one alone falls through to the rail
                // check or the plain note.
                p?.str("tier") != null && p.long("until") != null -> CopyRef(
                    "ask.outcome.restored_order",
                    mapOf(
                        "tier" to CopyRef("ask.status.tier.${p.str("tier")}"),
                        "until" to dateText(p.long("until")!!),
                    ),
                )
                p?.str("rail") != null -> CopyRef(
                    "ask.outcome.restored_resync",
                    mapOf("rail" to CopyRef("ask.plan.rail.${p.str("rail")}.name")),
                )
                else -> CopyRef("ask.outcome.restored")
            }
            // These results ignore params entirely.
            AskOutcomeResult.REFUNDED -> CopyRef("ask.outcome.refunded")
            AskOutcomeResult.FAILED -> CopyRef("ask.outcome.failed")
            AskOutcomeResult.DENIED -> CopyRef("ask.outcome.denied")
        }
    }

    /**
     * The catalog key for [action]'s label, keyed by a structured field: the
     * kind for most, the destination screen for open_screen. null when no
     * catalog key exists.
     */
    fun actionLabelKey(action: AskAction): String? = when (action.kind) {
        "open_store_refund", "open_manage_subscription", "show_account_number",
        "email_support", "open_app_update", "open_help", "open_paywall",
        "share_report",
        -> "ask.action.${action.kind}"
        "open_screen" -> action.openScreenParams()?.screen
            ?.let { "ask.action.open_screen.$it" }
        else -> null
    }

    /**
     * The label for an alternative's [action]: resolved through the catalog
     * like a button on the answer. Falls back to [AskCopy.actionButtonLabel]
     * when the catalog has no text for it.
     */
    fun alternativeLabel(action: AskAction, kt: AskKeyText): String {
        val key = actionLabelKey(action)
        // A key with no catalog text falls back the same way as having no key.
        if (key != null) kt.text(key)?.let { return it }
        return AskCopy.actionButtonLabel(action)
    }

    /** The catalog key for a tap's outcome. */
    fun outcomeKey(outcome: AskActionOutcome): String = "ask.card.outcome." + when (outcome) {
        // The when is exhaustive, so a new AskActionOutcome constant won't compile until it is
        // mapped here.
        AskActionOutcome.APPLIED -> "applied"
        AskActionOutcome.STARTED -> "started"
        AskActionOutcome.REFUSED -> "refused"
        AskActionOutcome.CANCELLED -> "cancelled"
    }

    // ---------- account status ----------

    /** The headline below the status rows, or null when none applies. */
    fun statusState(block: AskBlock.Status, dateText: (Long) -> String): CopyRef? {
        val paidUntil = block.paidUntil
        return when {
            // renewing takes precedence over entitled. Without paidUntil, neither date line shows.
            block.renewing && paidUntil != null ->
                CopyRef("ask.status.renews_on", mapOf("date" to dateText(paidUntil)))
            block.entitled && paidUntil != null ->
                CopyRef("ask.status.active_until", mapOf("date" to dateText(paidUntil)))
            !block.entitled && block.tier == "free" -> CopyRef("ask.status.free_line")
            else -> null
        }
    }

    // ---------- quota ----------

    /**
     * The index into `quota` of the first window that hit zero and has a
     * reset time. null when nothing is exhausted.
     */
    fun resetWindow(block: AskBlock.Status): Int? {
        // A negative remainingBytes also counts as exhausted. A resetsAt of 0 or less means there
        // is no reset time, and that window is skipped.
        val i = block.quota.indexOfFirst { it.remainingBytes <= 0L && it.resetsAt > 0L }
        // indexOfFirst gives -1 on an empty list or no match.
        return if (i >= 0) i else null
    }
}

package com.seldafen.app.paywall

import com.seldafen.app.R
import com.seldafen.app.account.MeResponse
import com.seldafen.app.account.QuotaWindowWire
import com.seldafen.app.account.SubscriptionState
import com.seldafen.app.account.formatBackupBytes
import com.seldafen.app.connect.ReasonCopy
import com.seldafen.app.l10n.L10n
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * The header copy shown at the top of the paywall: an optional [title] and [body], the [facts] list,
 * an optional [lapsedLine], and the [valueLine].
 */
data class PaywallHeader(
  val title: String?,
  val body: String?,
  val facts: List<String>,
  val lapsedLine: String?,
  val valueLine: String,
)

/** What the paywall says about the why, built from the live snapshot. */
fun paywallHeader(
    reason: Upsell.Reason,
    snapshot: MeResponse?,
    isTv: Boolean = false,
    nowEpochSeconds: Long = System.currentTimeMillis() / 1000,
): PaywallHeader {
    // PaymentPaused and PlanUnconfirmed get no value pitch, so the lead is empty for them; every
    // other reason gets the TV or full pitch.
    val lead =
        if (reason == Upsell.Reason.PaymentPaused || reason == Upsell.Reason.PlanUnconfirmed) {
            ""
        } else if (isTv) {
            L10n.str(R.string.paywall_header_value_tv)
        } else {
            L10n.str(R.string.paywall_header_value_full)
        }
    // The lapsed line is only shown while the account is not entitled.
    val lapsed = if (snapshot?.entitled == true) null else lapsedLineFor(snapshot)
    val core =
        when (reason) {
            Upsell.Reason.UserAsked -> Core(null, null, emptyList())
            Upsell.Reason.CapReached -> capCore(snapshot, isTv = isTv)
            Upsell.Reason.SessionSpent -> {
                val s = isTv
                Core(
                    title =
                        if (s) L10n.str(R.string.paywall_header_title_data_used_up_tv)
                        else L10n.str(R.string.paywall_header_title_session_spent),
                    body = if (s) null else L10n.str(R.string.paywall_header_body_session_spent),
                    facts = emptyList(),
                )
            }
            Upsell.Reason.TicketsSpent -> ticketsCore(snapshot, isTv = isTv)
            is Upsell.Reason.TierRequired ->
                tierCore(
                    locationName = reason.locationName,
                    isTv = isTv,
                )
            Upsell.Reason.PaymentReversed -> {
                val s = isTv
                Core(
                    title =
                        if (s) L10n.str(R.string.paywall_header_title_payment_reversed_tv)
                        else L10n.str(R.string.paywall_header_title_payment_reversed),
                    body = if (s) null else L10n.str(R.string.paywall_header_body_payment_reversed),
                    facts = emptyList(),
                )
            }
            is Upsell.Reason.TierLocked ->
                tierCore(
                    locationName = reason.locationName,
                    isTv = isTv,
                )
            Upsell.Reason.Restoring -> Core(null, null, emptyList())
            Upsell.Reason.BackupRouteSpent -> backupRouteCore(snapshot, isTv = isTv)
            Upsell.Reason.PaymentPaused -> paymentCore(snapshot, isTv = isTv)
            Upsell.Reason.PlanUnconfirmed -> {
                val s = isTv
                Core(
                    title =
                        if (s) L10n.str(R.string.paywall_header_title_plan_unconfirmed_tv)
                        else L10n.str(R.string.paywall_header_title_plan_unconfirmed),
                    body =
                        if (s) null else L10n.str(R.string.paywall_header_body_plan_unconfirmed),
                    facts = emptyList(),
                )
            }
        }
    // TV keeps only the first fact. The order in which each core adds its facts therefore decides
    // what a TV viewer sees.
    val facts = if (isTv) core.facts.take(1) else core.facts
    return PaywallHeader(title = core.title, body = core.body, facts = facts, lapsedLine = lapsed, valueLine = lead)
}

/**
 * Window names other than day, week and month pass through unchanged rather than failing.
 */
private fun windowNoun(window: String): String =
    when (window) {
        "day" -> L10n.str(R.string.account_quota_window_day)
        "week" -> L10n.str(R.string.account_quota_window_week)
        "month" -> L10n.str(R.string.account_quota_window_month)
        else -> window
    }

private fun capCore(snapshot: MeResponse?, isTv: Boolean): Core {
    // Null when the snapshot is absent or no window is exhausted. That gives the generic body and
    // no "free includes" fact.
    val tightest = exhaustedWindow(snapshot)
    val body =
        if (isTv) {
            null
        } else {
            when (tightest?.window) {
                "month" -> L10n.str(R.string.paywall_header_body_cap_month)
                "week" -> L10n.str(R.string.paywall_header_body_cap_week)
                "day" -> L10n.str(R.string.paywall_header_body_cap_day)
                else -> L10n.str(R.string.paywall_header_body_cap_generic)
            }
        }
    // The reset time is added first so it is the fact that survives the TV cut to one line.
    val facts = buildList {
        snapshot?.quotaResetsAt?.let { add(L10n.str(R.string.paywall_header_fact_resets, formatResetInstant(it))) }
        tightest?.let { add(L10n.str(R.string.paywall_header_fact_free_includes, formatBytes(it.capBytes), windowNoun(it.window))) }
    }
    return Core(
        if (isTv) L10n.str(R.string.paywall_header_title_data_used_up_tv)
        else L10n.str(R.string.paywall_header_title_cap_reached),
        body,
        facts,
    )
}

private fun backupRouteCore(snapshot: MeResponse?, isTv: Boolean): Core {
    // Ledger fields only when present AND positive: an absent read shows no numbers
    // rather than fabricated zeros.
    val carrier =
        snapshot?.carrier?.takeIf { it.allowanceBytes > 0 && it.resetsAt > 0 }
    // With no carrier ledger the headline string stands in as the body. The title below has no TV
    // variant.
    val body =
        if (isTv) {
            null
        } else if (carrier != null) {
            ReasonCopy.backupRouteDetail(
                entitled = false,
                limit = formatBackupBytes(carrier.allowanceBytes),
                resets = formatResetInstant(carrier.resetsAt),
            )
        } else {
            L10n.str(R.string.reason_cp_cdn_allowance_exhausted_headline)
        }
    return Core(
        L10n.str(R.string.reason_cp_cdn_allowance_exhausted_title),
        body,
        emptyList(),
    )
}

private fun ticketsCore(snapshot: MeResponse?, isTv: Boolean): Core {
    val body = if (isTv) null else L10n.str(R.string.paywall_header_body_tickets_spent)
    val facts = buildList {
        // The reconnect fact appears only when the snapshot carries a next ticket time.
        snapshot?.nextTicketAt?.let { add(L10n.str(R.string.paywall_header_fact_reconnect, formatResetInstant(it))) }
    }
    return Core(
        if (isTv) L10n.str(R.string.paywall_header_title_tickets_spent_tv)
        else L10n.str(R.string.paywall_header_title_tickets_spent),
        body,
        facts,
    )
}

private fun paymentCore(snapshot: MeResponse?, isTv: Boolean): Core {
    // The renewing subscription with the latest access end decides the store-specific copy. With
    // none renewing, or an unlisted vendor, the generic copy is used.
    val owner =
        snapshot
            ?.subscriptions
            ?.filter { it.state == SubscriptionState.RENEWING }
            ?.maxByOrNull { it.accessEndsAt }
    val body =
        if (isTv) {
            null
        } else {
            when (owner?.vendor) {
                "apple" -> L10n.str(R.string.paywall_header_body_payment_apple)
                "google" -> L10n.str(R.string.paywall_header_body_payment_google)
                else -> L10n.str(R.string.paywall_header_body_payment_generic)
            }
        }
    return Core(
        if (isTv) L10n.str(R.string.paywall_header_title_payment_paused_tv)
        else L10n.str(R.string.paywall_header_title_payment_paused),
        body,
        emptyList(),
    )
}

/**
 * Shared by TierRequired and TierLocked. The location-specific body takes no arguments. On TV the
 * body is always null, because the else branch takes the whole elvis expression.
 */
private fun tierCore(locationName: String?, isTv: Boolean): Core =
    Core(
        if (isTv) {
            L10n.str(R.string.paywall_header_title_tier_tv)
        } else {
            locationName?.let { L10n.str(R.string.paywall_header_title_tier_location, it) }
                ?: L10n.str(R.string.paywall_header_title_tier_generic)
        },
        if (isTv) null
        else locationName?.let { L10n.str(R.string.paywall_header_body_tier_location) }
            ?: L10n.str(R.string.paywall_header_body_tier_generic),
        emptyList(),
    )

/** The exhausted window with the smallest cap. */
private fun exhaustedWindow(snapshot: MeResponse?): QuotaWindowWire? =
    snapshot?.quota?.filter { it.isExhausted }?.minByOrNull { it.capBytes }

private fun lapsedLineFor(snapshot: MeResponse?): String? {
    val latest = snapshot?.subscriptions?.maxByOrNull { it.accessEndsAt } ?: return null
    // Only ENDED and REFUNDED produce a line. An older ended subscription behind a newer one in
    // another state produces none.
    return when (latest.state) {
        SubscriptionState.ENDED ->
            L10n.str(R.string.paywall_header_lapsed_ended, formatDate(latest.accessEndsAt))
        SubscriptionState.REFUNDED ->
            L10n.str(R.string.paywall_header_lapsed_refunded)
        else -> null
    }
}

/**
 * Uses 1024-based steps and stops at TB. For example, 1023 gives "1023 B", and 1,572,864 gives
 * 1536 KB, which becomes "1.5 MB". The decimal separator follows the default locale.
 */
private fun formatBytes(bytes: Long): String {
    if (bytes < 1024) return "$bytes B"
    val units = listOf("KB", "MB", "GB", "TB")
    var v = bytes.toDouble() / 1024
    var i = 0
    while (v >= 1024 && i < units.lastIndex) {
        v /= 1024
        i++
    }
    return "%.1f %s".format(v, units[i])
}

/**
 * Resets on the current local day show a clock time such as "11:30 PM". Any other day shows month
 * and day with no time.
 */
fun formatResetInstant(
    epochSeconds: Long,
    nowEpochSeconds: Long = System.currentTimeMillis() / 1000,
): String {
    val zone = ZoneId.systemDefault()
    val at = Instant.ofEpochSecond(epochSeconds).atZone(zone)
    val today = Instant.ofEpochSecond(nowEpochSeconds).atZone(zone).toLocalDate()
    // Days are compared in the device zone. A reset a few hours away but past local midnight
    // therefore shows a date, not a time.
    return if (at.toLocalDate() == today) {
        DateTimeFormatter.ofPattern("h:mm a").format(at)
    } else {
        DateTimeFormatter.ofPattern("MMM d").format(at)
    }
}

/**
 * Unlike reset times, the lapsed date always includes the year.
 */
private fun formatDate(epochSeconds: Long): String =
    DateTimeFormatter.ofPattern("MMM d, yyyy")
        .format(Instant.ofEpochSecond(epochSeconds).atZone(ZoneId.systemDefault()))

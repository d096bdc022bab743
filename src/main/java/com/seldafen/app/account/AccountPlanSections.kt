/*
 * Draws the account screen's Compose sections: the plan with its purchase problems and payment
 * actions, data-allowance bars, a connections line, subscription rows with manage links, a seat
 * picker and recent notices. Each section takes UI models and callbacks that are already prepared
 * and only lays them out. Most sections draw nothing when their list is empty or their model is
 * null, but PlanSectionView and NoticesSection always draw their heading. Links open through
 * openCustomTab or openUrl, and defaultManageUrl supplies a store link when a row carries none.
 * Plain helpers at the end turn states, byte counts and second counts into display text.
 */
package com.seldafen.app.account

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.seldafen.app.R
import com.seldafen.app.assistant.openCustomTab
import com.seldafen.app.connect.ReasonCopy
import com.seldafen.app.devices.platformLabel
import com.seldafen.app.edition.Edition
import com.seldafen.app.l10n.AppLanguage
import com.seldafen.app.l10n.L10n
import com.seldafen.app.paywall.RestoreUi
import com.seldafen.app.paywall.Upsell
import com.seldafen.app.paywall.upsellHeadline
import com.seldafen.core.wire.ReasonCode

/**
 * Lays out the plan from top to bottom: tier, blocked sentence, upgrade, restoring line,
 * owned-elsewhere and refused problems, last failure with retry, then an edition-dependent payment
 * area. Each flag is checked on its own, so several of these parts can show together.
 */
@Composable
internal fun PlanSectionView(
    plan: PlanSection,
    onRetry: () -> Unit,
    onUpgrade: () -> Unit,
    onLinkAccount: () -> Unit,
    context: Context,
    restoreUi: RestoreUi,
    onRestore: () -> Unit,
) {
    Section(stringResource(R.string.account_section_plan)) {
        Text(
            plan.tierLabel,
            style = MaterialTheme.typography.headlineSmall,
            modifier = Modifier.testTag("account.plan.tier"),
        )
        plan.blockedSentence?.let { sentence ->
            Text(sentence, color = MaterialTheme.colorScheme.error)
        }
        if (plan.offersUpgrade) {
            Button(onClick = onUpgrade, modifier = Modifier.testTag("account.plan.upgrade")) {
                Text(stringResource(R.string.account_plan_upgrade))
            }
        }
        if (plan.restoring) {
            // The paywall's own activation line.
            Text(
                upsellHeadline(Upsell.Reason.Restoring),
                modifier = Modifier.testTag("account.plan.restoring"),
            )
        }
        // Only this problem passes onLinkAccount, so only an owned-elsewhere plan offers the
        // link-account button. Its headline comes from the shared reason copy for
        // CP_SUBSCRIPTION_OWNED.
        if (plan.ownedElsewhere) {
            PurchaseProblem(
                tag = "account.plan.ownedElsewhere",
                headline = ReasonCopy.of(ReasonCode.CP_SUBSCRIPTION_OWNED).headline,
                body = stringResource(R.string.paywall_owned_elsewhere_body_account),
                onLinkAccount = onLinkAccount,
                context = context,
            )
        }
        // A refused purchase passes null for onLinkAccount, which hides the link button in
        // PurchaseProblem and leaves only support and store management.
        plan.refusedHeadline?.let { headline ->
            PurchaseProblem(
                tag = "account.plan.refused",
                headline = headline,
                body = stringResource(R.string.paywall_refused_body),
                onLinkAccount = null,
                context = context,
            )
        }
        // The retry button appears only while a last failure is present, and it sits beside that
        // failure's headline.
        plan.lastFailure?.let { failure ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(failure.headline, style = MaterialTheme.typography.bodySmall)
                TextButton(onClick = onRetry, modifier = Modifier.testTag("account.plan.retry")) {
                    Text(stringResource(R.string.account_plan_retry))
                }
            }
        }
        if (Edition.isDirect) {
            // The direct edition pays on the web: open the account page.
            Column(modifier = Modifier.testTag("account.plan.paymentsWeb")) {
                // The lambda is remembered per context. The locale is read inside the lambda, so
                // it is looked up at click time rather than at composition time.
                val openWeb = remember(context) {
                    {
                        openCustomTab(
                            context,
                            paymentsWebUrl(AppLanguage.uiLocale()),
                        )
                    }
                }
                TextButton(onClick = openWeb) {
                    Text(stringResource(R.string.account_payments_web))
                }
                Text(
                    stringResource(R.string.account_payments_web_body),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        } else {
            // Store editions: restore purchases.
            TextButton(
                onClick = onRestore,
                modifier = Modifier.testTag("account.plan.restore"),
                enabled = restoreUi != RestoreUi.Restoring,
            ) {
                // While restoreUi is Restoring, the button is disabled and shows the restoring
                // label, so a second restore cannot be started from it. Any Outcome is then shown
                // below as a small headline.
                Text(
                    if (restoreUi == RestoreUi.Restoring) {
                        stringResource(R.string.account_plan_restoring)
                    } else {
                        stringResource(R.string.account_plan_restorePurchases)
                    },
                )
            }
            (restoreUi as? RestoreUi.Outcome)?.let { outcome ->
                Text(
                    outcome.headline,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.testTag("account.plan.restoreOutcome"),
                )
            }
        }
    }
}

/** A purchase problem (ownedElsewhere / refused): a headline, a body, and the
 *  next moves — link an account, contact support, or manage the subscription
 *  in Play. */
@Composable
private fun PurchaseProblem(
    tag: String,
    headline: String,
    body: String,
    onLinkAccount: (() -> Unit)?,
    context: Context,
) {
    Column(modifier = Modifier.testTag(tag)) {
        Text(headline, color = MaterialTheme.colorScheme.error)
        Text(
            body,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(top = 4.dp),
        )
        if (onLinkAccount != null) {
            TextButton(
                onClick = onLinkAccount,
                modifier = Modifier.testTag("account.plan.linkAccount"),
            ) { Text(stringResource(R.string.paywall_link_device)) }
        }
        // Remembering per context keeps the same click lambda across recompositions unless the
        // context changes.
        val openHelp = remember(context) { { openUrl(context, "https://app.example/help") } }
        TextButton(
            onClick = openHelp,
            modifier = Modifier.testTag("account.plan.contactSupport"),
        ) { Text(stringResource(R.string.paywall_contact_support)) }
        // The explicit () -> Unit type lets the lambda end in a nullable let without a type
        // mismatch for onClick. Because the vendor key "google" is fixed, defaultManageUrl always
        // yields a link here.
        val openPlay = remember<() -> Unit>(context) {
            { defaultManageUrl("google")?.let { url -> openUrl(context, url) } }
        }
        TextButton(
            onClick = openPlay,
            modifier = Modifier.testTag("account.plan.manageInPlay"),
        ) { Text(stringResource(R.string.paywall_manage_in_play)) }
    }
}

/** A data-allowance window name, localised — never the wire token. Unknown
 *  windows are shown as received. */
@Composable
private fun windowNoun(window: String): String = when (window) {
    "day" -> stringResource(R.string.account_quota_window_day)
    "week" -> stringResource(R.string.account_quota_window_week)
    "month" -> stringResource(R.string.account_quota_window_month)
    else -> window
}

/**
 * Renders one block per quota row and skips the whole section, heading included, when there are no
 * rows.
 */
@Composable
internal fun DataAllowanceSection(rows: List<QuotaRow>) {
    if (rows.isEmpty()) return
    Section(stringResource(R.string.account_section_dataAllowance)) {
        rows.forEach { row ->
            Column(modifier = Modifier.padding(vertical = 6.dp)) {
                // Sentence case on this surface: the noun is title-cased.
                val noun = windowNoun(row.window).replaceFirstChar { it.uppercase() }
                // For example, window "week" becomes the localised week noun with its first
                // character uppercased. Moved and cap bytes are both formatted through
                // formatBytes.
                Text(
                    stringResource(
                        R.string.account_quota_usedLine,
                        noun,
                        formatBytes(row.movedBytes),
                        formatBytes(row.capBytes),
                    ),
                )
                // The bar takes the row's prepared displayFraction, converted to Float, rather
                // than a ratio computed here.
                LinearProgressIndicator(
                    progress = { row.displayFraction.toFloat() },
                    modifier = Modifier.fillMaxWidth(),
                )
                // The held line appears only for a positive heldBytes, so zero or negative values
                // show nothing.
                if (row.heldBytes > 0) {
                    Text(
                        stringResource(
                            R.string.account_quota_held,
                            formatBytes(row.heldBytes),
                        ),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Exhaustion is taken from the row as given and is not derived from moved and cap
                // bytes here.
                if (row.isExhausted) {
                    Text(
                        stringResource(R.string.account_quota_exhausted),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
        }
    }
}

/**
 * Chooses one line: a remaining count wins over a wait time, and with neither set a generic "more
 * soon" line shows. A null section draws nothing.
 */
@Composable
internal fun ConnectionsSection(section: ConnectionsSection?) {
    if (section == null) return
    Section(stringResource(R.string.account_section_connections)) {
        val remaining = section.remaining
        val wait = section.waitSeconds
        val label = when {
            // The Int conversion picks the plural form for the locale, while the Long value itself
            // fills the placeholder.
            remaining != null -> pluralStringResource(
                R.plurals.account_connections_availableToday,
                remaining.toInt(),
                remaining,
            )
            // For example, a wait of 5400 seconds is shown as "1h 30m".
            wait != null -> stringResource(
                R.string.account_connections_nextFreeIn,
                formatDuration(wait),
            )
            else -> stringResource(R.string.account_connections_moreSoon)
        }
        Text(label)
    }
}

/**
 * Draws one block per subscription, with a manage button when a link can be found. The section is
 * skipped when the list is empty.
 */
@Composable
internal fun SubscriptionsSection(
    rows: List<SubscriptionRowUi>,
    context: Context,
) {
    if (rows.isEmpty()) return
    Section(stringResource(R.string.account_section_subscriptions)) {
        rows.forEach { ui ->
            Column(modifier = Modifier.padding(vertical = 6.dp)) {
                // A renewing subscription shows its tier and a separate
                // "renewing" line.
                if (ui.state == SubscriptionState.RENEWING) {
                    Text(ui.tierLabel)
                    Text(
                        stringResource(R.string.account_subscription_renewing),
                        modifier = Modifier
                            .padding(top = 2.dp)
                            .testTag("account.subscription.renewing"),
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    // States other than RENEWING share one line, tier then state label, joined by
                    // a dash.
                    val state = subscriptionStateLabel(ui.state)
                    Text("${ui.tierLabel} — $state")
                }
                (ui.manageUrl ?: defaultManageUrl(ui.vendor))?.let { url ->
                    val open = remember(context, url) { { openUrl(context, url) } }
                    // The button appears when the account sent a manageUrl or the vendor is
                    // "apple" or "google". Other vendors without a URL get no button. The lambda
                    // is keyed on the url, so a changed link rebuilds it.
                    TextButton(onClick = open) {
                        Text(stringResource(R.string.account_subscription_manage))
                    }
                }
            }
        }
    }
}

/**
 * Shows one button per candidate. The candidate whose ref equals selected gets a check-mark
 * prefix, and a tap reports that candidate's ref through onSelect.
 */
@Composable
internal fun SeatPicker(
    candidates: List<SeatCandidate>,
    selected: String?,
    onSelect: (String) -> Unit,
) {
    // This is resolved before the loop because buildString's lambda is not composable and cannot
    // call stringResource.
    val paysForPremium = stringResource(R.string.account_seatPicker_paysForPremium)
    Column(modifier = Modifier
        .padding(vertical = 8.dp)
        .testTag("account.link.seatPicker")) {
        Text(
            stringResource(R.string.account_seatPicker_intro),
            style = MaterialTheme.typography.bodyMedium,
        )
        candidates.forEach { candidate ->
            val label = buildString {
                append(platformLabel(candidate.platform))
                candidate.nickname?.let { append(" — $it") }
                if (candidate.paysForPremium) {
                    // The suffix is appended directly after the label, with no separator added
                    // here.
                    append(paysForPremium)
                }
            }
            // Keyed on both candidate and onSelect, so a new callback or candidate gets a fresh
            // click lambda.
            val pick = remember(candidate, onSelect) { { onSelect(candidate.ref) } }
            TextButton(
                onClick = pick,
                modifier = Modifier.testTag("account.link.seatPicker.${candidate.ref}"),
            ) {
                Text(if (selected == candidate.ref) "✓ $label" else label)
            }
        }
    }
}

/**
 * Unlike the other sections, this one does not return early on an empty list, so the heading
 * always shows. Each notice is tagged by its code.
 */
@Composable
internal fun NoticesSection(notices: List<NoticeUi>) {
    Section(stringResource(R.string.account_section_recentActivity)) {
        notices.forEach { ui ->
            Text(
                ui.sentence,
                modifier = Modifier
                    .padding(vertical = 2.dp)
                    .testTag("account.notice.${ui.code}"),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** The account page in the screen's locale — the direct edition's payment
 *  path. */
internal fun paymentsWebUrl(uiLocale: String): String = "https://app.example/$uiLocale/account/"

/** The manage link this screen opens when the account sent none. Other
 *  vendors get no link. */
internal fun defaultManageUrl(vendor: String): String? = when (vendor) {
    "apple" -> "https://apps.apple.com/account/subscriptions"
    "google" -> "https://play.google.com/store/account/subscriptions?package=com.example.app"
    else -> null
}

/**
 * Uses L10n.str rather than a composable lookup, so it works outside composition. The when has no
 * else branch, so a new SubscriptionState value needs its own branch here before this compiles.
 */
private fun subscriptionStateLabel(state: SubscriptionState): String = when (state) {
    SubscriptionState.TRIAL -> L10n.str(R.string.account_subscriptionState_trial)
    SubscriptionState.ACTIVE -> L10n.str(R.string.account_subscriptionState_active)
    SubscriptionState.EXPIRING -> L10n.str(R.string.account_subscriptionState_expiring)
    SubscriptionState.REFUNDED -> L10n.str(R.string.account_subscriptionState_refunded)
    SubscriptionState.ENDED -> L10n.str(R.string.account_subscriptionState_ended)
    // SubscriptionsSection renders RENEWING rows separately.
    SubscriptionState.RENEWING -> L10n.str(R.string.account_subscriptionState_renewing)
    SubscriptionState.UNKNOWN -> L10n.str(R.string.account_subscriptionState_unknown)
}

/**
 * Quota sizes use the same formatting as backup sizes.
 */
private fun formatBytes(bytes: Long): String = formatBackupBytes(bytes)

/**
 * Whole hours come first, then the leftover minutes, for example 3600 gives "1h 0m".
 */
private fun formatDuration(seconds: Long): String {
    val hours = seconds / 3600
    val minutes = (seconds % 3600) / 60
    // Under an hour, minutes are shown with a floor of one, so 45 seconds gives "1m" rather than
    // "0m".
    return if (hours > 0) "${hours}h ${minutes}m" else "${minutes.coerceAtLeast(1)}m"
}

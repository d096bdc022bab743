/*
 * Shows a modal bottom sheet while UpsellCenter holds a raised upsell, and maps each Upsell.Reason
 * to localized headline and body text. UpsellHost collects UpsellCenter.raised with lifecycle
 * awareness. Every button calls UpsellCenter.dismiss, so the sheet closes by clearing that shared
 * state rather than through any local flag. The paywall button passes the reason's route argument
 * to onOpenPaywall, and the questions button forwards to onOpenHelp. upsellHeadline and
 * upsellDetail are when expressions, so every reason must be matched by a branch.
 */
package com.seldafen.app.paywall

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.seldafen.app.R
import com.seldafen.app.l10n.L10n

/**
 * Global upsell sheet for the reason raised on [UpsellCenter].
 * Shows the raised reason and, unless it is a restore, routes to the paywall.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UpsellHost(
    onOpenPaywall: (String?) -> Unit,
    onOpenHelp: () -> Unit = {},
) {
    val upsell by UpsellCenter.raised.collectAsStateWithLifecycle()
    // When nothing is raised, the composable returns early and emits no sheet. The sheet appears
    // on the recomposition after raised becomes non-null.
    val raised = upsell ?: return
    // Dismissing by swipe or an outside tap clears the raised value in UpsellCenter. The sheet
    // then disappears because the next recomposition takes the early return above.
    ModalBottomSheet(onDismissRequest = { UpsellCenter.dismiss() }) {
        Column(Modifier.padding(24.dp)) {
            Text(upsellHeadline(raised.reason), style = MaterialTheme.typography.titleLarge)
            Text(
                upsellDetail(raised.reason),
                modifier = Modifier.padding(top = 8.dp),
            )

            // A Restoring reason gets only an acknowledgement button that clears the sheet. It has
            // no paywall route and no "not now" choice.
            if (raised.reason is Upsell.Reason.Restoring) {
                Button(
                    onClick = { UpsellCenter.dismiss() },
                    modifier = Modifier.padding(top = 16.dp).testTag("upsell.done"),
                    content = ComposableSingletonsUpsellSheet.okLabel,
                )
            } else {
                // Billing-state reasons point to the current plan rather than an upgrade.
                val primary =
                    if (raised.reason == Upsell.Reason.PaymentPaused ||
                        raised.reason == Upsell.Reason.PlanUnconfirmed
                    ) {
                        R.string.reason_action_plan
                    } else {
                        R.string.reason_action_upgrade
                    }
                // The route argument is computed from the captured raised value. Clearing
                // UpsellCenter first therefore does not change it, and the raised state is already
                // empty when navigation starts.
                Button(
                    onClick = {
                        val arg = raised.reason.paywallRouteArg()
                        UpsellCenter.dismiss()
                        onOpenPaywall(arg)
                    },
                    modifier = Modifier.padding(top = 16.dp).testTag("upsell.openPaywall"),
                ) {
                    Text(stringResource(primary))
                }
                TextButton(
                    onClick = { UpsellCenter.dismiss() },
                    content = ComposableSingletonsUpsellSheet.notNowLabel,
                )
            }
            // This questions button sits outside the if/else, so it appears for every reason,
            // including Restoring. It clears the sheet before calling onOpenHelp.
            TextButton(
                onClick = { UpsellCenter.dismiss(); onOpenHelp() },
                modifier = Modifier.testTag("upsell.questions"),
                content = ComposableSingletonsUpsellSheet.questionsLabel,
            )
        }
    }
}

/**
 * For TierLocked, the headline interpolates locationName into the string. For TierRequired, the
 * location-specific string is used only when locationName is non-null, for example "Oslo" fills
 * the location string. A null name falls back to the generic headline.
 */
fun upsellHeadline(reason: Upsell.Reason): String = when (reason) {
    Upsell.Reason.UserAsked -> L10n.str(R.string.paywall_upsell_headline_user_asked)
    is Upsell.Reason.TierLocked -> L10n.str(R.string.paywall_upsell_headline_tier_locked, reason.locationName)
    Upsell.Reason.CapReached -> L10n.str(R.string.paywall_upsell_headline_cap_reached)
    Upsell.Reason.TicketsSpent -> L10n.str(R.string.paywall_upsell_headline_tickets_spent)
    Upsell.Reason.SessionSpent -> L10n.str(R.string.paywall_upsell_headline_session_spent)
    is Upsell.Reason.TierRequired ->
        reason.locationName?.let { L10n.str(R.string.paywall_upsell_headline_tier_required_location, it) }
            ?: L10n.str(R.string.paywall_upsell_headline_tier_required_generic)
    Upsell.Reason.PaymentReversed -> L10n.str(R.string.paywall_upsell_headline_payment_reversed)
    Upsell.Reason.Restoring -> L10n.str(R.string.paywall_upsell_headline_restoring)
    Upsell.Reason.BackupRouteSpent -> L10n.str(R.string.reason_cp_cdn_allowance_exhausted_title)
    Upsell.Reason.PaymentPaused -> L10n.str(R.string.paywall_upsell_headline_payment_paused)
    Upsell.Reason.PlanUnconfirmed -> L10n.str(R.string.paywall_upsell_headline_plan_unconfirmed)
}

/**
 * For TierLocked, the free-smart sentence is appended after a single space only when freeSmart is
 * true. Text "A" plus text "B" becomes "A B"; otherwise the tier-locked text stands alone. For
 * TierRequired, locationName only selects which string to use and is never interpolated into the
 * detail.
 */
fun upsellDetail(reason: Upsell.Reason): String = when (reason) {
    Upsell.Reason.UserAsked -> L10n.str(R.string.paywall_upsell_detail_user_asked)
    is Upsell.Reason.TierLocked -> L10n.str(R.string.paywall_upsell_detail_tier_locked) +
        if (reason.freeSmart) " " + L10n.str(R.string.paywall_upsell_detail_free_smart) else ""
    Upsell.Reason.CapReached -> L10n.str(R.string.paywall_upsell_detail_cap_reached)
    Upsell.Reason.TicketsSpent -> L10n.str(R.string.paywall_upsell_detail_tickets_spent)
    Upsell.Reason.SessionSpent -> L10n.str(R.string.paywall_upsell_detail_session_spent)
    is Upsell.Reason.TierRequired ->
        if (reason.locationName != null) {
            L10n.str(R.string.paywall_upsell_detail_tier_required_location)
        } else {
            L10n.str(R.string.paywall_upsell_detail_tier_required_generic)
        }
    Upsell.Reason.PaymentReversed -> L10n.str(R.string.paywall_upsell_detail_payment_reversed)
    Upsell.Reason.Restoring -> L10n.str(R.string.paywall_upsell_detail_restoring)
    Upsell.Reason.BackupRouteSpent -> L10n.str(R.string.reason_cp_cdn_allowance_exhausted_headline)
    Upsell.Reason.PaymentPaused -> L10n.str(R.string.paywall_upsell_detail_payment_paused)
    Upsell.Reason.PlanUnconfirmed -> L10n.str(R.string.paywall_upsell_detail_plan_unconfirmed)
}

/*
 * Builds the first-login TV paywall as one vertical column: the shared paywall content on top,
 * then a focusable "already subscribed" card, an optional restore outcome, and two legal link
 * lines. The view model's restoreUi state drives both the card's label and whether an outcome
 * appears. The card calls onSignIn when the model reports isDirect; otherwise it calls the model's
 * restore. When an outcome offers SIGN_IN, a second card also calls onSignIn.
 */
package com.seldafen.app.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.seldafen.app.R
import com.seldafen.app.paywall.PaywallScreen
import com.seldafen.app.paywall.PaywallViewModel
import com.seldafen.app.paywall.RestoreAction
import com.seldafen.app.paywall.RestoreUi

/** TV variant of [PaywallScreen]: first-login paywall with an "I already subscribed"
 * action driving [PaywallViewModel.restore] (or [onSignIn] for direct models), the
 * restore outcome, and Terms/Privacy links. */
@Composable
fun TvPaywallScreen(
    viewModel: PaywallViewModel,
    onDismiss: () -> Unit,
    onSignIn: () -> Unit,
) {
    // Collection pauses while the lifecycle is below STARTED, and each new value recomposes the
    // card label and the outcome block below.
    val restoreUi by viewModel.restoreUi.collectAsStateWithLifecycle()
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // With fill = false the paywall may take up to the space left after the unweighted
        // siblings are measured, so the restore card and links below keep their room.
        Box(modifier = Modifier.weight(1f, fill = false), contentAlignment = Alignment.TopStart) {
            // isFirstLogin is fixed to true, and the same onSignIn callback also feeds this
            // paywall's own sign-in path.
            PaywallScreen(model = viewModel, isFirstLogin = true, onDismiss = onDismiss, onSignIn = onSignIn)
        }
        // Direct models route the action to sign-in; others restore purchases.
        val onRestore: () -> Unit =
            if (viewModel.isDirect()) onSignIn else remember(viewModel) { viewModel::restore }
        // remember(viewModel) keeps one method reference across recompositions and rebuilds it
        // only when the view model instance changes.
        TvFocusCard(
            onClick = onRestore,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("tv.paywall.alreadySubscribed"),
        ) {
            // sizeIn comes before padding, so the 48dp minimum covers the padded box, and with
            // 12dp above and below the text area gets at least 24dp.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .sizeIn(minHeight = 48.dp)
                    .padding(vertical = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Only Restoring swaps the label; every other state, including Outcome, shows the
                // default text.
                Text(
                    text = stringResource(
                        if (restoreUi == RestoreUi.Restoring) {
                            R.string.devices_addresses_checking
                        } else {
                            R.string.tv_paywall_already_subscribed
                        },
                    ),
                )
            }
        }
        (restoreUi as? RestoreUi.Outcome)?.let { outcome ->
            Text(
                text = outcome.headline,
                modifier = Modifier
                    .padding(top = 4.dp)
                    .testTag("tv.paywall.restoreOutcome"),
                style = MaterialTheme.typography.bodySmall,
            )
            // SIGN_IN in either the primary or the secondary slot adds the sign-in card; any other
            // action shows only the headline.
            if (RestoreAction.SIGN_IN == outcome.primary
                || RestoreAction.SIGN_IN == outcome.secondary
            ) {
                TvFocusCard(
                    onClick = onSignIn,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 4.dp)
                        .testTag("tv.paywall.restoreOutcome.signIn"),
                ) {
                    Text(text = stringResource(R.string.account_signIn))
                }
            }
        }
        // Each line formats the link-line resource with a label and an address, and no click
        // handler is attached here.
        Column(modifier = Modifier.padding(top = 8.dp)) {
            Text(
                text = stringResource(
                    R.string.tv_paywall_link_line,
                    stringResource(R.string.tv_account_terms),
                    "https://app.example/legal/terms",
                ),
                modifier = Modifier.testTag("tv.paywall.terms"),
            )
            // Same pattern as the terms line, told apart only by its label, address and test tag.
            Text(
                text = stringResource(
                    R.string.tv_paywall_link_line,
                    stringResource(R.string.tv_account_privacy),
                    "https://app.example/legal/privacy",
                ),
                modifier = Modifier.testTag("tv.paywall.privacy"),
            )
        }
    }
}

/*
 * Draws the paywall from the view model's state flows and returns nothing; every choice on it is
 * passed back through the model or the callbacks. The header is chosen first. Then either the web
 * checkout pane takes over the whole screen, or a column shows a middle section picked from the
 * plan-sheet flag, the manage flag and the catalog state. Load, check-again, restore, delayed
 * dismiss and the focus requests are action objects, remembered so that recomposition reuses them;
 * the suspending ones are launched in the screen's coroutine scope. The selected rung is kept here
 * as a (productId, basePlanId) key and matched against the visible rungs on each recomposition. TV
 * differs throughout: buttons take focus, activating a card buys it, and no browser links are
 * offered.
 */
package com.seldafen.app.paywall

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.seldafen.app.R
import com.seldafen.app.billing.PurchaseFailures
import com.seldafen.app.connect.ReasonAction
import com.seldafen.app.connect.ReasonCopy
import com.seldafen.app.tv.isTv
import com.seldafen.app.tv.openUrl
import com.seldafen.core.wire.ReasonCode
import kotlinx.coroutines.launch

/**
 * Each is opened through openUrl, and every button that opens one of these three is composed only
 * when not on TV.
 */
private const val SUPPORT_URL = "https://support.example/help"
private const val TERMS_URL = "https://app.example/legal/terms"
private const val PRIVACY_URL = "https://app.example/legal/privacy"

/**
 * The paywall: the header for the reason it was opened with, then what [model] has to show. The
 * web pane when the rail is not Play; otherwise the Play ladder, the bought state, or why there is
 * nothing to sell. A plan sheet (payment paused, plan unconfirmed) and a managed subscription
 * offer the manage link instead of the ladder. [isFirstLogin] adds the "I have an account" way out
 * to [onSignIn]; [onCreateAccount] opens account creation; [onDismiss] closes the paywall.
 */
@Composable
fun PaywallScreen(
    model: PaywallViewModel,
    isFirstLogin: Boolean,
    onDismiss: () -> Unit,
    onSignIn: () -> Unit,
    onCreateAccount: () -> Unit = onSignIn,
) {
    val context = LocalContext.current
    // Remembered per context, so the TV check runs once rather than on every recomposition.
    val tv = remember(context) { isTv(context) }
    // May be null; the phone subscribe button then does nothing, because the purchase call sits
    // inside a null check on it.
    val activity = remember(context) { context.findHostActivity() }
    val scope = rememberCoroutineScope()

    // Each collected flow is read as state, so a new value from the model recomposes the screen,
    // and collection follows the lifecycle.
    val entitlement by model.entitlement.collectAsStateWithLifecycle()
    val catalog by model.catalog.collectAsStateWithLifecycle()
    val failure by model.purchaseFailure.collectAsStateWithLifecycle()
    val webPane by model.webPane.collectAsStateWithLifecycle()
    val becameOffer by model.becameOffer.collectAsStateWithLifecycle()
    val rerouted by model.rerouted.collectAsStateWithLifecycle()
    val restoreUi by model.restoreUi.collectAsStateWithLifecycle()

    // Keyed on model, so a new view model gets new action objects; the delayed dismiss is keyed on
    // onDismiss so that it calls the current callback.
    val load = remember(model) { LoadAction(model) }
    val checkAgain = remember(model) { CheckAgainAction(model) }
    val restore = remember(model) { RestorePurchaseAction(model) }
    val dismissAfterDelay = remember(onDismiss) { DismissAfterDelay(onDismiss) }
    // doneFocus is attached to the Done button once bought; focalFocusRequester is handed to the
    // rung items for the focal card on TV.
    val doneFocus = remember { FocusRequester() }
    val focalFocusRequester = remember { FocusRequester() }
    // Starts as (null, null), which leaves the selection on the focal rung until the pair is
    // changed; it is passed to the rung items so they can share it.
    val selectedKey = remember { mutableStateOf<Pair<String?, String?>>(null to null) }

    // A re-check that turned the sheet into an offer speaks for the reason it rerouted to.
    val reason = rerouted ?: model.reason ?: Upsell.Reason.UserAsked
    // Rebuilt on each recomposition from the reason and the current entitlement snapshot, so it
    // follows entitlement changes while the screen is open.
    val header = paywallHeader(reason, entitlement.snapshot, isTv = tv)
    // Null when there is nothing to manage; every manage button below sits inside a let on it, so
    // a null URL hides the button instead of showing a dead one.
    val manageUrl = manageSubscriptionUrl(entitlement.snapshot, packageName = context.packageName)

    // Copied to a local so that the null check below carries over to the argument.
    val checkout = model.webCheckout
    // Both are needed: a pane request without checkout data falls through to the normal paywall.
    if (webPane != null && checkout != null) {
        WebCheckoutPane(
            checkout = checkout,
            header = header,
            isTv = tv,
            onUseAccountNumber = onSignIn,
            onCreateAccount = onCreateAccount,
            onDismiss = onDismiss,
        )
        // Nothing else is drawn, including the close and legal buttons; the pane's own onDismiss
        // is the way out.
        return
    }

    // Fixed order: header, the state section, then the have-account, close and legal buttons.
    Column(
        modifier = Modifier
            .padding(16.dp)
            .testTag("paywall"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Header(header)

        when {
            // The plan sheet stays one until a re-check finds an upgrade to offer.
            model.isPlanSheet && !becameOffer -> {
                manageUrl?.let { url ->
                    PaywallButton(
                        isTv = tv,
                        tag = "paywall.manage",
                        onClick = { openUrl(context, url) },
                        content = ComposableSingletonsPaywallScreen.planSheetManageLabel,
                    )
                }
                // Launched in the screen scope; if the re-check sets becameOffer, the next
                // recomposition leaves this branch for the catalog one.
                PaywallButton(
                    isTv = tv,
                    tag = "paywall.checkAgain",
                    onClick = { scope.launch { checkAgain() } },
                    textButton = true,
                    content = ComposableSingletonsPaywallScreen.checkAgainLabel,
                )
            }
            // Tested only after the plan sheet; with no manage URL this section stays empty.
            model.managesSubscription -> manageUrl?.let { url ->
                PaywallButton(
                    isTv = tv,
                    tag = "paywall.manage",
                    onClick = { openUrl(context, url) },
                    content = ComposableSingletonsPaywallScreen.manageSubscriptionLabel,
                )
            }
            else -> when (val state = catalog) {
                // Shows a spinner with its caption until the catalog leaves Loading.
                PaywallCatalogState.Loading -> Waiting(R.string.paywall_state_loading, "paywall.loading")
                // Shows only the restoring headline, with no spinner.
                PaywallCatalogState.Restoring ->
                    Text(
                        text = upsellHeadline(Upsell.Reason.Restoring),
                        modifier = Modifier.padding(top = 12.dp).testTag("paywall.restoring"),
                    )
                PaywallCatalogState.Bought -> {
                    // LaunchedEffect(Unit) runs once while this branch stays composed; leaving
                    // Bought and coming back starts the delay again.
                    LaunchedEffect(Unit) { dismissAfterDelay() }
                    // On TV the Done button takes focus so the remote can press it at once.
                    if (tv) LaunchedEffect(Unit) { RequestDoneFocus(doneFocus)() }
                    Text(
                        text = stringResource(R.string.paywall_bought_title),
                        modifier = Modifier.padding(top = 12.dp).testTag("paywall.bought"),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    PaywallButton(
                        isTv = tv,
                        tag = "paywall.done",
                        onClick = onDismiss,
                        focusRequester = doneFocus,
                        content = ComposableSingletonsPaywallScreen.doneLabel,
                    )
                }
                is PaywallCatalogState.Ready -> {
                    // Only visible rungs are listed and matched against the stored key;
                    // state.focal is used as given.
                    val rungs = state.rungs.filter { it.visible }
                    val (chosenProduct, chosenPlan) = selectedKey.value
                    // With no focal rung from the state, the first visible rung stands in; for
                    // visible rungs [monthly, yearly] and a null focal, that is monthly.
                    val focalTarget = state.focal ?: rungs.firstOrNull()
                    // Example: a stored key ("p", "yearly") that matches a visible rung selects
                    // it; if a reload hid or dropped that rung, the selection falls back to
                    // focalTarget.
                    val selected =
                        rungs.firstOrNull { it.productId == chosenProduct && it.basePlanId == chosenPlan }
                            ?: focalTarget
                    // The two are null together: focalTarget is null only when there is no focal
                    // and no visible rung, and then nothing can match.
                    if (selected != null && focalTarget != null) {
                        Text(
                            text = stringResource(R.string.paywall_choose_a_plan),
                            modifier = Modifier.padding(top = 12.dp),
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // Keyed on focalTarget, so focus is requested again whenever the focal
                        // rung changes.
                        if (tv) LaunchedEffect(focalTarget) { RequestFocalFocus(focalFocusRequester)() }
                        val rungItem = RungItemContent(
                            rungs, state, selected, focalTarget, focalFocusRequester, tv, activity, model,
                            selectedKey,
                        )
                        // weight(1f, fill = false) lets the list shrink to leave room for the
                        // buttons under it, without stretching it when it is short.
                        LazyColumn(
                            modifier = Modifier
                                .padding(top = 8.dp)
                                .weight(1f, fill = false)
                                .testTag("paywall.rungs"),
                        ) {
                            // Items are keyed "productId/basePlanId", so cards keep their identity
                            // when the ladder reorders; LazyColumn needs these keys unique among
                            // the visible rungs.
                            items(
                                count = rungs.size,
                                key = ItemKeyLambda({ (it as PaywallRung).let { r -> "${r.productId}/${r.basePlanId}" } }, rungs),
                                contentType = ItemContentTypeLambda(NullItemLambda, rungs),
                            ) { i -> rungItem(this, i) }
                        }
                        // On TV a card buys on activation; on phones the selected card is bought here.
                        if (!tv) {
                            // Buys the selected rung, which is the focal one until the user picks
                            // another.
                            Button(
                                onClick = { activity?.let { model.purchase(it, selected) } },
                                modifier = Modifier
                                    .padding(top = 12.dp)
                                    .fillMaxWidth()
                                    .sizeIn(minHeight = 48.dp)
                                    .testTag("paywall.subscribe"),
                            ) { Text(stringResource(R.string.paywall_cta_subscribe)) }
                        }
                    } else {
                        // Reached when the catalog is Ready but has no focal rung and no visible
                        // rung.
                        Text(
                            text = stringResource(R.string.paywall_no_products),
                            modifier = Modifier.padding(top = 12.dp).testTag("paywall.noProducts"),
                        )
                    }
                    // The last purchase failure, turned into text by PurchaseFailures; shown only
                    // while the catalog is Ready.
                    failure?.let { f ->
                        Text(
                            text = PurchaseFailures.copy(f),
                            modifier = Modifier.padding(top = 8.dp).testTag("paywall.failure"),
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                    // The direct edition never shows the Play ladder, so this is a store build.
                    if (!model.isDirect()) {
                        // The label reads "restoring" while the restore state is Restoring and the
                        // plain restore text otherwise; each click launches a restore in the
                        // screen scope.
                        PaywallButton(
                            isTv = tv,
                            tag = "paywall.restore",
                            onClick = { scope.launch { restore() } },
                            textButton = true,
                        ) {
                            Text(
                                stringResource(
                                    if (restoreUi == RestoreUi.Restoring) {
                                        R.string.paywall_action_restoring
                                    } else {
                                        R.string.paywall_action_restore
                                    },
                                ),
                            )
                        }
                        (restoreUi as? RestoreUi.Outcome)?.let { outcome ->
                            RestoreOutcome(outcome, tv, onSignIn, { scope.launch { restore() } }) {
                                // Reached only from the support button, which RestoreOutcome
                                // composes only off TV.
                                openUrl(context, SUPPORT_URL)
                            }
                        }
                    }
                }
                // On every nothing-to-sell branch the retry button calls load.
                PaywallCatalogState.NothingToSell.BillingUnavailable ->
                    NothingToSell(stringResource(R.string.paywall_store_unavailable), tv, load)
                PaywallCatalogState.NothingToSell.NoProductsConfigured ->
                    NothingToSell(stringResource(R.string.paywall_no_products), tv, load)
                is PaywallCatalogState.NothingToSell.RailUnavailable -> {
                    // The reason entry carries its own headline, so the text comes from the rail's
                    // reason rather than a string resource.
                    NothingToSell(state.entry.headline, tv, load)
                    // Compared by equality with the copy for CP_SUBSCRIPTION_OWNED; only that
                    // reason adds the owned-elsewhere body.
                    if (state.entry == ReasonCopy.of(ReasonCode.CP_SUBSCRIPTION_OWNED)) {
                        Text(
                            text = stringResource(
                                if (tv) R.string.paywall_owned_elsewhere_body_tv else R.string.paywall_owned_elsewhere_body,
                            ),
                            modifier = Modifier.padding(top = 8.dp).testTag("paywall.ownedElsewhere"),
                        )
                    }
                    // Requires both the entry's support action and a non-TV device.
                    if (state.entry.action == ReasonAction.CONTACT_SUPPORT && !tv) {
                        PaywallButton(
                            isTv = tv,
                            tag = "paywall.contactSupport",
                            onClick = { openUrl(context, SUPPORT_URL) },
                            textButton = true,
                            content = ComposableSingletonsPaywallScreen.contactSupportLabelAgain,
                        )
                    }
                }
                is PaywallCatalogState.NothingToSell.PurchaseRefused -> {
                    // The refusal code is turned into its reason copy's headline and shown in the
                    // error colour.
                    Text(
                        text = ReasonCopy.of(state.code).headline,
                        modifier = Modifier.padding(top = 12.dp).testTag("paywall.refused"),
                        color = MaterialTheme.colorScheme.error,
                    )
                    Text(
                        text = stringResource(if (tv) R.string.paywall_refused_body_tv else R.string.paywall_refused_body),
                        modifier = Modifier.padding(top = 4.dp),
                    )
                    // No support or store links on TV: they would need a browser.
                    if (!tv) {
                        PaywallButton(
                            isTv = tv,
                            tag = "paywall.contactSupport",
                            onClick = { openUrl(context, SUPPORT_URL) },
                            textButton = true,
                            content = ComposableSingletonsPaywallScreen.contactSupportLabel,
                        )
                        // Shown only when a manage URL exists, as the store link for a refused
                        // purchase.
                        manageUrl?.let { url ->
                            PaywallButton(
                                isTv = tv,
                                tag = "paywall.manageInPlay",
                                onClick = { openUrl(context, url) },
                                textButton = true,
                                content = ComposableSingletonsPaywallScreen.manageInPlayLabel,
                            )
                        }
                    }
                }
            }
        }

        // Composed on every branch, so a first login can always switch to signing in.
        if (isFirstLogin) {
            PaywallButton(
                isTv = tv,
                tag = "paywall.haveAccount",
                onClick = onSignIn,
                textButton = true,
                content = ComposableSingletonsPaywallScreen.haveAccountLabel,
            )
        }
        // Nothing to close once bought: the Done button and the delayed dismiss do it.
        if (catalog != PaywallCatalogState.Bought || model.isPlanSheet || model.managesSubscription) {
            // On a first login the close button reads "not now" rather than "close"; both call
            // onDismiss.
            PaywallButton(
                isTv = tv,
                tag = "paywall.close",
                onClick = onDismiss,
                textButton = true,
                content = if (isFirstLogin) {
                    ComposableSingletonsPaywallScreen.notNowLabel
                } else {
                    ComposableSingletonsPaywallScreen.closeLabel
                },
            )
        }
        // TV shows the legal links beside the paywall (TvPaywallScreen).
        if (!tv) {
            // Terms and privacy open in a browser through openUrl.
            TextButton(
                onClick = { openUrl(context, TERMS_URL) },
                modifier = Modifier.testTag("paywall.terms"),
                content = ComposableSingletonsPaywallScreen.termsLabel,
            )
            TextButton(
                onClick = { openUrl(context, PRIVACY_URL) },
                modifier = Modifier.testTag("paywall.privacy"),
                content = ComposableSingletonsPaywallScreen.privacyLabel,
            )
        }
    }
}

/** The header: title (or the generic one), body, facts, the lapsed line and the value line. */
@Composable
private fun Header(header: PaywallHeader) {
    // The title style applies to both the given title and the generic one.
    ProvideTextStyle(MaterialTheme.typography.headlineSmall) {
        val title = header.title
        if (title != null) Text(title) else ComposableSingletonsPaywallScreen.goPremiumTitle()
    }
    header.body?.let { Text(text = it, modifier = Modifier.padding(top = 4.dp)) }
    // One small line per fact; an empty list adds nothing.
    header.facts.forEach { fact ->
        Text(text = fact, modifier = Modifier.padding(top = 4.dp), style = MaterialTheme.typography.bodySmall)
    }
    // Shown only when the header has a lapsed line.
    header.lapsedLine?.let {
        Text(text = it, modifier = Modifier.padding(top = 4.dp).testTag("paywall.lapsed"))
    }
    // Empty for the plan sheet, which makes no value pitch.
    if (header.valueLine.isNotEmpty()) {
        Text(text = header.valueLine, modifier = Modifier.padding(top = 8.dp))
    }
}

/** Why nothing is for sale, with a retry of the load. */
@Composable
private fun NothingToSell(text: String, isTv: Boolean, load: () -> Unit) {
    // Every nothing-to-sell state shares this tag, so tests tell the states apart only by their
    // text.
    Text(text = text, modifier = Modifier.padding(top = 12.dp).testTag("paywall.nothingToSell"))
    PaywallButton(
        isTv = isTv,
        tag = "paywall.retry",
        onClick = load,
        content = ComposableSingletonsPaywallScreen.nothingToSellRetryLabel,
    )
}

/** The restore outcome's line and the actions it offers; DONE needs no button. */
@Composable
private fun RestoreOutcome(
    outcome: RestoreUi.Outcome,
    isTv: Boolean,
    onSignIn: () -> Unit,
    onTryAgain: () -> Unit,
    onContactSupport: () -> Unit,
) {
    // The headline is always shown; the buttons under it depend on the outcome's actions.
    Text(
        text = outcome.headline,
        modifier = Modifier.padding(top = 4.dp).testTag("paywall.restoreOutcome"),
        style = MaterialTheme.typography.bodySmall,
    )
    // Primary then secondary, with null slots dropped; if both slots hold the same action, its
    // button appears twice.
    listOfNotNull(outcome.primary, outcome.secondary).forEach { action ->
        when (action) {
            // DONE draws nothing: the headline alone tells the user that the restore finished.
            RestoreAction.DONE -> Unit
            RestoreAction.SIGN_IN -> PaywallButton(
                isTv = isTv,
                tag = "paywall.restoreOutcome.signIn",
                onClick = onSignIn,
                textButton = true,
                content = ComposableSingletonsPaywallScreen.signInExistingLabel,
            )
            RestoreAction.TRY_AGAIN -> PaywallButton(
                isTv = isTv,
                tag = "paywall.restoreOutcome.retry",
                onClick = onTryAgain,
                textButton = true,
                content = ComposableSingletonsPaywallScreen.retryLabel,
            )
            // No support link on TV: it would need a browser.
            RestoreAction.CONTACT_SUPPORT -> if (!isTv) {
                PaywallButton(
                    isTv = isTv,
                    tag = "paywall.restoreOutcome.contactSupport",
                    onClick = onContactSupport,
                    textButton = true,
                    content = ComposableSingletonsPaywallScreen.contactSupportLabel,
                )
            }
        }
    }
}

/**
 * A spinner and its caption; the tag goes on the caption so tests can find the waiting state.
 */
@Composable
private fun Waiting(textRes: Int, tag: String) {
    CircularProgressIndicator(modifier = Modifier.padding(top = 12.dp).size(24.dp))
    Text(text = stringResource(textRes), modifier = Modifier.padding(top = 8.dp).testTag(tag))
}

/**
 * The paywall's action button: on TV a [TvFocusTextButton] (taking [focusRequester] when given);
 * on phones a [TextButton] when [textButton] is set, otherwise a filled [Button].
 */
@Composable
private fun PaywallButton(
    isTv: Boolean,
    tag: String,
    onClick: () -> Unit,
    focusRequester: FocusRequester? = null,
    textButton: Boolean = false,
    content: @Composable RowScope.() -> Unit,
) {
    // Top padding and a 48dp minimum height on every paywall button; the focus requester is
    // attached only when one is passed.
    val mod = Modifier
        .padding(top = 12.dp)
        .sizeIn(minHeight = 48.dp)
        .testTag(tag)
        .let { if (focusRequester != null) it.focusRequester(focusRequester) else it }
    when {
        // TV is tested first, so textButton has no effect on TV.
        isTv -> TvFocusTextButton(onClick = onClick, modifier = mod, content = content)
        textButton -> TextButton(onClick = onClick, modifier = mod, content = content)
        else -> Button(onClick = onClick, modifier = mod, content = content)
    }
}

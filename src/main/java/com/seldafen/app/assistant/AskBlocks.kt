/*
 * Renders one assistant turn as a column of cards, one per block in the response. AskTurnCard
 * first drops blocks that should not appear: action blocks whose paywall action is already paired
 * with a plan offer, and choices on any turn but the latest. It also finds the first block that
 * needs attention and hands it the caller's arrival focus through LocalArrivalFocus. Each
 * remaining block goes to AskBlockCard, which picks a card by block type and wires it to state and
 * callbacks from AskCardEnv. Plan offers and the hidden action blocks both use
 * pairedPaywallActions, so the action that is hidden is the one the offer's button continues to.
 */
package com.seldafen.app.assistant

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/** Synthetic action id used by diag requests that carry no action id of their own. */
const val DIAG_REQUEST_ACTION_ID = "__diag_request__"

/** Ids of the `open_paywall` actions whose offer id matches [offer]. */
fun pairedPaywallActions(offer: AskBlock.PlanOffer, actions: Map<String, AskAction>): List<String> {
    // A LinkedHashMap keeps the order of actions, so the first returned id is the first matching
    // action in map order, which AskPlanOfferHost takes with firstOrNull; keys come from a map, so
    // no id repeats.
    val paired = LinkedHashMap<String, AskAction>()
    for ((id, action) in actions) {
        if (action.kind == "open_paywall" && action.openPaywallParams()?.offerId == offer.offerId) {
            paired[id] = action
        }
    }
    return paired.keys.toList()
}

@Composable
fun AskTurnCard(
    response: AskTurnResponse,
    env: AskCardEnv,
    latest: Boolean,
    modifier: Modifier = Modifier,
    arrivalFocus: FocusRequester? = null,
) {
    // indexOfFirst gives -1 when no block needs attention, so no index matches and no card gets
    // the arrival focus; the result is recomputed only when response changes.
    val attentionIndex = remember(response) {
        response.blocks.indexOfFirst { needsAttention(it) }
    }
    // Paywall actions rendered as a PlanOffer CTA are swallowed, not shown as action blocks.
    val pairedActions = remember(response) {
        // Ids from all offers are merged into one set, so an action paired with two offers is
        // hidden once and costs only one lookup per block below.
        response.blocks
            .filterIsInstance<AskBlock.PlanOffer>()
            .flatMap { offer -> pairedPaywallActions(offer, response.actions) }
            .toSet()
    }
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        response.blocks.forEachIndexed { index, block ->
            // Choices are only shown on the latest turn.
            if ((block is AskBlock.Action && block.actionId in pairedActions) ||
                (block is AskBlock.Choices && !latest)
            ) {
                // Skipping keeps the original index, so attentionIndex still lines up with
                // response.blocks; if the attention block itself is skipped, no card receives
                // focus.
                return@forEachIndexed
            }
            val focus = if (index == attentionIndex) arrivalFocus else null
            // Every card gets its own provider value, and all but the attention block get null, so
            // at most one card can request the arrival focus.
            CompositionLocalProvider(LocalArrivalFocus provides focus) {
                AskBlockCard(block, response, env, latest)
            }
        }
    }
}

@Composable
private fun AskBlockCard(
    block: AskBlock,
    response: AskTurnResponse,
    env: AskCardEnv,
    latest: Boolean,
) {
    val actions = response.actions
    when (block) {
        is AskBlock.Text -> SelectionContainer { AskMarkdown(block.md) }
        is AskBlock.Status -> AskStatusCard(block)
        is AskBlock.Action -> AskActionButton(block, env)
        is AskBlock.Confirm -> AskConfirmCard(block, env)
        is AskBlock.Outcome -> AskOutcomeCard(block)
        is AskBlock.PlanOffer ->
            AskPlanOfferHost(block, response, env)
        // A diag request without an action id runs under the synthetic DIAG_REQUEST_ACTION_ID.
        is AskBlock.DiagRequest -> {
            // With actionId "a1", outcome, readiness and the card view all key on "a1"; with a
            // null actionId they key on DIAG_REQUEST_ACTION_ID, and the card view is fixed at
            // READY.
            val id = block.actionId ?: DIAG_REQUEST_ACTION_ID
            val outcome = env.outcomes[id]
            // Standalone requests own no action, so readiness follows the turn being live.
            val ready = if (block.actionId != null) env.ready(id) else env.live
            // id is a remember key so the lambda is rebuilt when the block's action id changes,
            // and a block with its own id shares its diag data while a standalone one goes through
            // the generic onAction path.
            val onAction = remember(block, env, id) {
                {
                    if (block.actionId != null) env.onDiagShare(id) else env.onAction(id)
                }
            }
            val onNotNow = remember(env, id) { { env.onDiagNotNow(id) } }
            AskDiagConsentCard(
                block = block,
                outcome = outcome,
                ready = ready,
                onAction = onAction,
                onNotNow = onNotNow,
                onShowJson = env.onDiagShowJson,
                cardView = if (block.actionId != null) env.cardView(id) else AskCardView.READY,
                onRunAgain = env.onRunAgain,
            )
        }
        is AskBlock.Locations -> AskLocationsCard(block, env)
        is AskBlock.Notice -> AskNoticeRow(block)
        is AskBlock.Code -> AskCodeCard(block, env)
        is AskBlock.Denied -> AskDeniedCard(block, env)
        is AskBlock.Choices -> AskChoicesRow(block, env)
        // A proposal is rendered from its action definition in this turn, if one exists.
        is AskBlock.Proposal -> actions[block.actionId]?.let { def ->
            AskProposalCard(
                def = def,
                running = block.actionId in env.running,
                outcome = env.outcomes[block.actionId],
                onAction = remember(block, env) { { env.onAction(block.actionId) } },
                ready = env.ready(block.actionId),
                cardView = env.cardView(block.actionId),
                onRunAgain = env.onRunAgain,
            )
        } ?: CardShell {
            // No surviving definition: degrade to prose.
            Text(block.fallback, style = MaterialTheme.typography.bodyMedium)
            AskUnavailableButton(rememberAskKeyText().textOr("ask.card.unavailable", ""))
        }
        is AskBlock.Diagnosis -> AskDiagnosisCard(
            block, actions, env.running, env.onAction, env.live, env.outcomes, env.cardView,
            env.onRunAgain,
        )
        is AskBlock.Facts -> AskFactsCard(
            block, remember(env) { { key: String -> env.factValue(key) } }, env.onCopied,
        )
        is AskBlock.Connection -> AskConnectionCard(
            block, env.connectionSummary, actions, env.onAction, env.live, env.cardView,
            env.onRunAgain,
        )
        is AskBlock.Snippet -> AskSnippetCard(block, env.onCopied)
        is AskBlock.Sources -> AskSourcesCard(block, env)
        // Only the latest turn's research runs live.
        is AskBlock.Research -> AskResearchCard(
            block, env, latest && env.ready(block.actionId),
        )
    }
}

/** Builds the [PlanOfferModel] for a plan offer and wires it to its paired paywall action. */
@Composable
private fun AskPlanOfferHost(offer: AskBlock.PlanOffer, response: AskTurnResponse, env: AskCardEnv) {
    val context = LocalContext.current
    val now = currentSeconds()
    val builder = AskPlanOfferModelBuilder
    // Keying on now / 60 rebuilds the model only when the minute bucket changes: now 125 and 179
    // both give 2, while 180 gives 3, which refreshes the relative time text built by whenText.
    val model = remember(offer, env.planCatalog, env.entitled, env.live, env.locale, now / 60) {
        builder.build(offer, env.planCatalog, env.entitled, !env.live, env.locale) { seconds ->
            AskFormat.whenText(context, seconds, now)
        }
    }
    // With no matching paywall action this is null, and onPlanContinue is then called with a null
    // paywall id.
    val paywallId = remember(offer, response) { pairedPaywallActions(offer, response.actions).firstOrNull() }
    AskPlanOfferCard(
        model = model,
        fallback = offer.fallback,
        onContinue = remember(paywallId, env) { { planId: String? -> env.onPlanContinue(paywallId, planId) } },
        onOpenUrl = env.onOpenUrl,
    )
}

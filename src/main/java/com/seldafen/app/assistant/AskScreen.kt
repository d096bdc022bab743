/*
 * Renders the assistant chat screen: it collects the view model's flows into state, draws a banner
 * column above the message thread and a text composer, and overlays the diagnostics,
 * account-number and handoff dialogs. Card callbacks are bundled into an AskCardEnv that is
 * rebuilt on every recomposition. Each one-off effect from the view model goes to an
 * AskScreenActionCollector, which is handed the snackbar and the three state holders that drive
 * the local dialogs. An outage notice in the latest assistant turn is lifted out of the thread and
 * shown as a dismissible banner instead.
 */
package com.seldafen.app.assistant

import android.view.WindowManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.seldafen.app.R
import com.seldafen.app.design.FvpnTopBar
import com.seldafen.tunnel.identity.TunnelCatalog
import java.util.Locale
import kotlinx.coroutines.launch

/** The Ask screen: the conversation thread with its composer row, plus the diagnostics-consent, revealed-number
 * and handoff dialogs. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AskScreen(
    viewModel: AskViewModel,
    onUp: () -> Unit,
    onOpenPaywall: (offerId: String?) -> Unit = {},
    onOpenAppScreen: (appRoute: String) -> Unit = {},
    initialDraft: String? = null,
    entry: String = "other",
    modifier: Modifier = Modifier,
) {
    // Every flow is collected with lifecycle awareness, so collection pauses while the screen is
    // below the STARTED state and resumes with the latest value.
    val turns by viewModel.turns.collectAsStateWithLifecycle()
    val turnsLoaded by viewModel.turnsLoaded.collectAsStateWithLifecycle()
    // `live` has no initial value of its own, so liveNow() seeds the first frame; remember means
    // it is read on the first composition only, not on each recomposition.
    val live by viewModel.live.collectAsStateWithLifecycle(initialValue = remember { viewModel.liveNow() })
    val sendState by viewModel.sendState.collectAsStateWithLifecycle()
    val unreachable by viewModel.unreachable.collectAsStateWithLifecycle()
    val canRetry by viewModel.canRetry.collectAsStateWithLifecycle()
    val consentHeld by viewModel.consentHeld.collectAsStateWithLifecycle()
    val cardRunning by viewModel.cardRunning.collectAsStateWithLifecycle()
    val cardOutcome by viewModel.cardOutcome.collectAsStateWithLifecycle()
    val planCatalog by viewModel.planCatalog.collectAsStateWithLifecycle()
    val handoffPrompt by viewModel.handoffPrompt.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The same key-text lookup is used for fallback strings here and is provided to the whole
    // content tree through LocalAskKeyText further down.
    val text = rememberAskKeyText()
    val snackbar = remember { SnackbarHostState() }

    val diagRequest by viewModel.diagConsentRequest.collectAsStateWithLifecycle()
    // Because the remember has no key, the draft is seeded from initialDraft only on first
    // composition; a later change to initialDraft does not reset what the user has typed.
    var draft by remember { mutableStateOf(initialDraft ?: "") }
    // The holders are kept as objects, not only as delegated vars, because the effects collector
    // receives the holders themselves; the vars below read and write the same state.
    val revealedNumberState = remember { mutableStateOf<String?>(null) }
    var revealedNumber by revealedNumberState
    val revealWarningState = remember { mutableStateOf<String?>(null) }
    var revealWarning by revealWarningState
    // True while the diagnostics snapshot is shown as a read-only preview instead of the consent dialog.
    val diagPreviewOnlyState = remember { mutableStateOf(false) }
    var diagPreviewOnly by diagPreviewOnlyState
    // Holds the turnId whose outage banner was closed. A later assistant turn with a different id
    // brings the banner back.
    var dismissedOutageTurnId by remember { mutableStateOf<String?>(null) }

    // Resize the window for the keyboard while the screen is shown; the previous mode is restored on leave.
    DisposableEffect(context) {
        // When no activity is found, every window call is skipped and nothing needs restoring on
        // dispose.
        val window = context.findActivity()?.window
        // The current mode is read before it is overwritten, so onDispose can put it back.
        val previous = window?.attributes?.softInputMode
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        onDispose { if (previous != null) window?.setSoftInputMode(previous) }
    }

    // Keyed on the view model, so collection restarts only if the view model instance changes; the
    // collector keeps the callbacks and state holders from the composition that launched it.
    LaunchedEffect(viewModel) {
        viewModel.effects.collect(
            AskScreenActionCollector(
                context, onOpenPaywall, onOpenAppScreen, viewModel, scope,
                diagPreviewOnlyState, revealWarningState, revealedNumberState, snackbar, text,
            ),
        )
    }

    // Re-pull the plan catalog on resume only when the thread carries a plan offer.
    val hasPlanOffer = turns.any { t ->
        t is AskDisplayTurn.Assistant && t.response.blocks.any { it is AskBlock.PlanOffer }
    }
    // Keyed on hasPlanOffer, so the effect restarts when an offer first appears; while the screen
    // is resumed, that also loads the catalog at once instead of waiting for the next resume.
    LifecycleResumeEffect(hasPlanOffer) {
        if (hasPlanOffer) viewModel.loadPlanCatalog()
        // Nothing needs undoing on pause; the API requires an onPauseOrDispose block.
        onPauseOrDispose { }
    }

    // `busy` disables the send button and is passed to both the card environment and the thread.
    val busy = sendState == AskSendState.SENDING
    // Resolved during composition so the snackbar lambda below only shows a ready string.
    val copiedMsg = text.textOr("ask.code.copied", "")
    // Arguments are positional, so their order must match the AskCardEnv constructor exactly;
    // swapping two lambdas of the same type would still compile.
    val env = AskCardEnv(
        emptyMap(),
        cardRunning,
        cardOutcome,
        true,
        busy,
        LocalConfiguration.current.locales[0] ?: Locale.getDefault(),
        planCatalog,
        live.entitled,
        live.connectionSummary,
        live.locationId,
        live.tier,
        viewModel::fact,
        { id ->
            // The `__diag_request__` id opens the diagnostics consent instead of performing an action.
            if (id == "__diag_request__") {
                // diagPreviewOnly is left as it is here, unlike in the preview callback below, so
                // a request arriving this way shows the consent AlertDialog branch.
                viewModel.requestDiagConsent()
            } else {
                // The fragment activity is looked up from the context each time an action runs.
                viewModel.performAction(id, context.findFragmentActivity())
            }
        },
        viewModel::sendText,
        // With an action id the plan CTA resumes that action; otherwise it opens the paywall for the offer.
        { actionId, offerId ->
            if (actionId != null) viewModel.performAction(actionId, context.findFragmentActivity(), offerId)
            else onOpenPaywall(offerId)
        },
        viewModel::switchLocationLocally,
        viewModel::cancelConfirm,
        viewModel::shareDiagnostics,
        { actionId ->
            if (actionId == "__diag_request__") {
                // Declining the special id follows the same path as the consent dialog's "don't
                // send" button; other action ids go to declineDiagnostics.
                viewModel.onDiagConsent(false)
            } else {
                viewModel.declineDiagnostics(actionId)
            }
        },
        {
            // Set before the request so that when diagRequest becomes non-null, the bottom-sheet
            // preview is drawn instead of the consent dialog.
            diagPreviewOnly = true
            viewModel.requestDiagConsent()
        },
        { openUrl(context, it) },
        { openCustomTab(context, it) },
        { scope.launch { snackbar.showSnackbar(copiedMsg) } },
        viewModel::researchWaited,
        viewModel::researchCancelled,
        { TunnelCatalog.cached(context) },
    )

    // Only the latest assistant turn's outage notice is shown as a banner, unless the user dismissed it.
    val lastResponse = (turns.lastOrNull() as? AskDisplayTurn.Assistant)?.response
    // Only the first OUTAGE notice is taken. Example: the last turn "t7" has blocks [Text,
    // Notice(OUTAGE)], so the banner shows it. Tapping close sets dismissedOutageTurnId to "t7",
    // outage becomes null, and the thread gets the unfiltered turns, so the notice is then drawn
    // inline in the thread.
    val outage = lastResponse
        ?.takeUnless { it.turnId == dismissedOutageTurnId }
        ?.blocks
        ?.filterIsInstance<AskBlock.Notice>()
        ?.firstOrNull { it.level == AskNoticeLevel.OUTAGE }

    // Everything composed inside the top bar, including the thread and notice rows, can read this
    // screen's key text from the composition local.
    CompositionLocalProvider(LocalAskKeyText provides text) {
        FvpnTopBar(
            title = stringResource(R.string.ask_title),
            onUp = onUp,
            modifier = modifier,
            actions = {
                IconButton(
                    onClick = viewModel::newConversation,
                    modifier = Modifier.testTag("ask.newChat"),
                ) { Icon(Icons.Filled.Add, contentDescription = null) }
            },
        ) { padding ->
            Box(
                Modifier.padding(padding)
                    .consumeWindowInsets(padding)
                    .imePadding()
                    .fillMaxSize()
            ) {
                // consumeWindowInsets(padding) comes before imePadding so the keyboard inset
                // already covered by the scaffold padding is not added twice. The thread takes
                // weight 1f, which keeps the composer pinned to the bottom above the keyboard.
                Column(Modifier.fillMaxSize()) {
                    // Shown while diagnostics consent is held, with a button to withdraw it.
                    if (consentHeld) {
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = stringResource(R.string.ask_sharing_diagnostics),
                                style = MaterialTheme.typography.labelMedium,
                                modifier = Modifier.weight(1f),
                            )
                            TextButton(
                                onClick = viewModel::stopSharingDiag,
                            ) { Text(stringResource(R.string.ask_stop)) }
                        }
                    }
                    // The banner row pairs the notice with a close button; the notice takes the
                    // remaining width.
                    outage?.let { notice ->
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // A polite live region, so screen readers announce a new outage
                            // without moving focus.
                            Box(
                                Modifier
                                    .weight(1f)
                                    .semantics { liveRegion = LiveRegionMode.Polite }
                            ) { AskNoticeRow(notice) }
                            // Records the id of the response the banner came from, which hides it
                            // until a different last turn arrives.
                            IconButton(onClick = { dismissedOutageTurnId = lastResponse?.turnId }) {
                                Icon(Icons.Filled.Close, contentDescription = null)
                            }
                        }
                    }
                    // A non-null display value means the assistant could not be reached; the email
                    // fallback opens a mail composer with no preset content argument.
                    unreachable?.let { d ->
                        UnreachableNotice(
                            display = d,
                            canRetry = canRetry,
                            onRetry = viewModel::retry,
                            onEmail = { openMailto(context, null) },
                        )
                    }
                    // The outage shown as the banner is removed from the thread so it is not rendered twice.
                    AskThread(
                        if (outage != null) turns.dropOutage(outage) else turns,
                        turnsLoaded,
                        busy,
                        canRetry,
                        env,
                        entry,
                        viewModel::envelopeJson,
                        { viewModel.sendText(it) },
                        Modifier.weight(1f).fillMaxWidth(),
                        { viewModel.sendText(it) },
                    )
                    // The composer row has a text field that takes the spare width and a send
                    // button.
                    Row(
                        Modifier.fillMaxWidth().padding(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // An edit that would exceed 4000 characters is ignored as a whole. For
                        // example, a paste that makes the text 4001 characters long is dropped,
                        // not truncated.
                        OutlinedTextField(
                            value = draft,
                            onValueChange = { if (it.length <= 4000) draft = it },
                            modifier = Modifier.weight(1f),
                            placeholder = { Text(stringResource(R.string.ask_input_placeholder)) },
                        )
                        // The trimmed text is sent, and the draft is cleared only when sendText
                        // returns true, so a rejected send keeps the user's text. The button stays
                        // disabled while sending or when the draft is blank.
                        IconButton(
                            onClick = {
                                val message = draft.trim()
                                if (message.isNotEmpty() && viewModel.sendText(message)) draft = ""
                            },
                            modifier = Modifier.testTag("ask.send"),
                            enabled = !busy && draft.isNotBlank(),
                        ) { Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null) }
                    }
                }
                // Aligned to the bottom of the Box and raised 80 dp, which places snackbars above
                // the composer row.
                SnackbarHost(
                    snackbar,
                    modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 80.dp),
                )
            }
        }
    }

    // The overlays are drawn after the scaffold, so they appear on top of it. A non-null snapshot
    // opens either the read-only preview or the consent dialog, chosen by diagPreviewOnly.
    diagRequest?.let { snapshot ->
        if (diagPreviewOnly) {
            // The read-only preview of the diagnostics snapshot; dismissing it sends nothing.
            ModalBottomSheet(
                onDismissRequest = {
                    diagPreviewOnly = false
                    viewModel.dismissDiagPreview()
                },
                sheetState = rememberModalBottomSheetState(),
            ) {
                // The column scrolls because the pretty-printed snapshot can be taller than the
                // sheet.
                Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
                    Text(
                        text = stringResource(R.string.ask_diag_consent_title),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // The same formatted snapshot is shown here as in the consent dialog, so the
                    // preview matches what consent would cover.
                    Text(
                        text = AskDiag.prettyJson(snapshot),
                        fontFamily = FontFamily.Monospace,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        } else {
            // Any dismissal, including a tap outside or the back button, is treated as declining
            // consent.
            AlertDialog(
                onDismissRequest = { viewModel.onDiagConsent(false) },
                title = { Text(stringResource(R.string.ask_diag_consent_title)) },
                text = {
                    Column(Modifier.verticalScroll(rememberScrollState())) {
                        Text(
                            AskDiag.prettyJson(snapshot),
                            fontFamily = FontFamily.Monospace,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                },
                confirmButton = {
                    TextButton(onClick = { viewModel.onDiagConsent(true) }) { Text(stringResource(R.string.ask_diag_send)) }
                },
                dismissButton = {
                    TextButton(onClick = { viewModel.onDiagConsent(false) }) { Text(stringResource(R.string.ask_diag_dont_send)) }
                },
            )
        }
    }

    // One dialog serves both the revealed number and its warning; either value opens it, and both
    // ways of closing it clear both values.
    if (revealedNumber != null || revealWarning != null) {
        AlertDialog(
            onDismissRequest = {
                revealedNumber = null
                revealWarning = null
            },
            confirmButton = {
                TextButton(onClick = {
                    revealedNumber = null
                    revealWarning = null
                }) { Text(stringResource(R.string.ask_dismiss)) }
            },
            title = { Text(stringResource(R.string.ask_account_number_title)) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // Monospace keeps the number's characters easy to read and compare.
                    revealedNumber?.let { Text(it, fontFamily = FontFamily.Monospace) }
                    // The warning is drawn in the error colour below the number, or on its own
                    // when no number was revealed.
                    revealWarning?.let {
                        Text(
                            it,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            },
        )
    }

    // The prompt value is the name inserted into the handoff body string; confirming or dismissing
    // is left to the view model.
    handoffPrompt?.let { name ->
        AlertDialog(
            onDismissRequest = viewModel::dismissHandoff,
            confirmButton = { TextButton(onClick = viewModel::confirmHandoff) { Text(stringResource(R.string.ask_handoff_continue)) } },
            dismissButton = { TextButton(onClick = viewModel::dismissHandoff) { Text(stringResource(R.string.ask_handoff_not_now)) } },
            title = { Text(stringResource(R.string.ask_handoff_title)) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    Text(stringResource(R.string.ask_handoff_body, name))
                }
            },
        )
    }
}

/** Removes [notice] from the last assistant turn; the turn itself is dropped when nothing else is left in it. */
private fun List<AskDisplayTurn>.dropOutage(notice: AskBlock.Notice): List<AskDisplayTurn> {
    // When the last turn is not an assistant turn, the list is returned unchanged.
    val last = lastOrNull() as? AskDisplayTurn.Assistant ?: return this
    // Identity comparison (!==) removes only the exact block instance picked for the banner, not
    // other notices that are equal to it.
    val kept = last.response.blocks.filter { it !== notice }
    // Example: blocks [Notice] leave nothing, so the whole turn is dropped; blocks [Text, Notice]
    // replace the turn with a copy holding only [Text].
    return if (kept.isEmpty()) {
        dropLast(1)
    } else {
        // copy keeps every other field of the turn and response, including turnId, and the result
        // is a new list, so the collected state is not changed.
        dropLast(1) + last.copy(response = last.response.copy(blocks = kept))
    }
}

/**
 * Shows a full-width error banner with a message for the reason the assistant is unreachable. A
 * retry button appears only when canRetry is true, and the email button is always shown.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun UnreachableNotice(
    display: AskUnreachableDisplay,
    canRetry: Boolean,
    onRetry: () -> Unit,
    onEmail: () -> Unit,
) {
    val text = rememberAskKeyText()
    // Because the when is used as a value, it must cover every case; a new AskUnreachableDisplay
    // case will not compile until it is mapped here.
    val msg = when (display) {
        AskUnreachableDisplay.OFFLINE -> R.string.ask_unreachable_offline
        AskUnreachableDisplay.CONNECTED_NO_ROAD -> R.string.ask_unreachable_connected
        AskUnreachableDisplay.THROTTLED -> R.string.ask_unreachable_throttled
        AskUnreachableDisplay.SERVER_ERROR -> R.string.ask_unreachable_server_error
    }
    val message = stringResource(msg)
    // A polite live region, so an appearing banner is announced without taking focus.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .semantics { liveRegion = LiveRegionMode.Polite },
        color = MaterialTheme.colorScheme.errorContainer,
    ) {
        Column(
            Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(message, style = MaterialTheme.typography.bodyMedium)
            // FlowRow wraps the buttons onto a new line when they do not fit side by side.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (canRetry) {
                    // The retry label comes from the key-text lookup, while the email label comes
                    // from a string resource.
                    Button(onClick = onRetry) { Text(text.textOr("ask.retry", "")) }
                }
                OutlinedButton(onClick = onEmail) { Text(stringResource(R.string.ask_unreachable_email)) }
            }
        }
    }
}

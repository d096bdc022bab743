/*
 * Renders assistant reply blocks as Material 3 cards, rows and chip groups, with user-visible
 * strings drawn from rememberAskKeyText and each block's fallback text. Interactive cards read an
 * AskCardEnv to decide whether controls are enabled. That env supplies the offered actions, the
 * running set, stored outcomes, the inFlight flag and cardView. Taps go back out through env
 * callbacks, so the only local UI state is the destructive-confirmation dialog flag. Small
 * extension helpers at the top read optional fields from dynamic JSON objects.
 */
package com.seldafen.app.assistant

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/** Lenient accessors over dynamic JSON fields; never throw. */
internal fun JsonElement.obj(): JsonObject? = this as? JsonObject

/**
 * Returns null when the field is absent, holds an object or array, or is JSON null. A number such
 * as 5 comes back as the string "5", because contentOrNull returns the content of any non-null
 * primitive.
 */
internal fun JsonObject.str(name: String): String? =
    (this[name] as? JsonPrimitive)?.contentOrNull

/**
 * Parses the primitive's content as a whole number, so 1.5, true or a missing field give null
 * rather than an exception.
 */
internal fun JsonObject.long(name: String): Long? =
    (this[name] as? JsonPrimitive)?.longOrNull

/**
 * Builds the quota status card: a tier heading, an optional state line, an optional blocked
 * warning, then one labelled bar per quota window. Only the window chosen by
 * AskCardCopy.resetWindow shows a reset time under it.
 */
@Composable
fun AskStatusCard(block: AskBlock.Status) {
    val t = rememberAskKeyText()
    val cx = LocalContext.current
    // A plain value rather than a delegated State, so the reset text below does not refresh on its
    // own the way the countdowns in the confirm and code cards do.
    val now = currentSeconds()
    // Remembered per Context so AskCardCopy and AskFormat receive the same formatter function
    // across recompositions.
    val date = remember(cx) { { ts: Long -> AskFormat.dateText(cx, ts) } }
    CardShell {
            Text(
                t.textOr("ask.status.tier.${block.tier}", block.fallback),
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.semantics { heading() },
            )
            // A null spec hides the state line entirely; a spec that renders to null shows
            // block.fallback instead.
            AskCardCopy.statusState(block, date)?.let { spec ->
                Text(t.render(spec) ?: block.fallback, style = MaterialTheme.typography.bodyMedium)
            }
            // The reason value becomes part of the text key. The warning icon has no description
            // because the text beside it carries the meaning.
            block.blocked?.let { reason ->
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Icon(
                        Icons.Filled.Warning,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = MaterialTheme.colorScheme.tertiary,
                    )
                    Text(
                        t.textOr("ask.status.blocked.$reason", block.fallback),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            // soonest is compared with quota indices below, so it is an index into block.quota or
            // null. At most one entry gets the reset line, and none when it is null.
            val soonest = AskCardCopy.resetWindow(block)
            block.quota.forEachIndexed { index, entry ->
                val label = t.textOr("ask.status.window.${entry.window}", entry.window)
                val summary = t.textOr(
                    "ask.status.left",
                    block.fallback,
                    mapOf(
                        "remaining" to AskFormat.bytes(cx, entry.remainingBytes.coerceAtLeast(0L)),
                        "cap" to AskFormat.bytes(cx, entry.capBytes),
                    ),
                )
                Column(
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(label, style = MaterialTheme.typography.labelLarge)
                    // Remembered as a lambda keyed on the entry, matching the lambda form of
                    // progress, so a changed entry rebuilds it. Example: 300 remaining of a 1000
                    // cap gives 0.3; -50 remaining gives 0; a cap of 0 gives 0 instead of dividing
                    // by zero.
                    val remainingFraction = remember(entry) {
                        {
                            if (entry.capBytes > 0)
                                (entry.remainingBytes.toFloat() / entry.capBytes.toFloat())
                                    .coerceIn(0f, 1f)
                            else 0f
                        }
                    }
                    LinearProgressIndicator(
                        progress = remainingFraction,
                        modifier = Modifier
                            .fillMaxWidth()
                            .semantics {
                                contentDescription = label
                                stateDescription = summary
                            },
                    )
                    Text(summary, style = MaterialTheme.typography.bodySmall)
                    if (soonest != null && index == soonest) {
                        Text(
                            t.textOr(
                                "ask.status.resets",
                                block.fallback,
                                mapOf("time" to AskFormat.whenText(cx, entry.resetsAt, now)),
                            ),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
    }
}

/**
 * Renders one action as a full-width button. If env.actions has no entry for the id, it shows a
 * disabled placeholder and an UNAVAILABLE note, then returns before running or outcome state is
 * read. Otherwise the button stays disabled once an outcome is stored, and the settled text
 * appears beneath it.
 */
@Composable
fun AskActionButton(block: AskBlock.Action, env: AskCardEnv) {
    val t = rememberAskKeyText()
    val view = env.cardView(block.actionId)
    if (env.actions[block.actionId] == null) {
        // Action not offered: show it disabled with an unavailable note.
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            AskUnavailableButton(block.fallback, modifier = Modifier.fillMaxWidth())
            AskCardNote(AskCardView(AskCardState.UNAVAILABLE), env.onRunAgain)
        }
        return
    }

    val label = t.textOr(block.labelKey, block.label)
    val running = block.actionId in env.running
    val outcome = env.outcomes[block.actionId]
    // All three must hold: env reports the action ready, it is not already running, and no outcome
    // has been recorded for this id.
    val enabled = env.ready(block.actionId) && !running && outcome == null
    // Keyed on block and env, so a new env object yields a handler bound to that env.
    val onClick = remember(block, env) { { env.onAction(block.actionId) } }

    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The 48dp minimum height keeps the touch target at the accessibility minimum even for
        // short labels.
        val modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
        if (block.style == AskActionStyle.PRIMARY) {
            Button(onClick = onClick, enabled = enabled, modifier = modifier) {
                ActionLabel(label, running)
            }
        } else {
            OutlinedButton(onClick = onClick, enabled = enabled, modifier = modifier) {
                ActionLabel(label, running)
            }
        }
        // Secondary actions without an outcome yet may carry a keyed effect line.
        if (block.style == AskActionStyle.SECONDARY && outcome == null) {
            // The effect line appears only when text exists for the label key plus ".effect"; a
            // null from text() hides it.
            t.text("${block.labelKey}.effect")?.let { effect ->
                Text(
                    effect,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // Once settled, the outcome is shown under the button.
        if (outcome != null) {
            // outcomeKey turns the stored outcome into a text key, and the button label is used
            // when that key has no text.
            val settledKey = AskCardCopy.outcomeKey(outcome)
            Text(
                t.textOr(settledKey, label),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The note's run-again control is disabled while any request is in flight, although the
        // button above does not look at inFlight.
        AskCardNote(view, env.onRunAgain, enabled = !env.inFlight)
    }
}

/**
 * Button content: while running, a small spinner precedes the label, and the label stays so the
 * button still names its action.
 */
@Composable
private fun ActionLabel(label: String, running: Boolean) {
    if (running) {
        CircularProgressIndicator(
            modifier = Modifier
                .padding(end = 8.dp)
                .size(18.dp),
            strokeWidth = 2.dp,
        )
    }
    Text(label)
}

/**
 * Builds a confirmation card: a summary heading, an optional scope line, then either the stored
 * outcome or yes/no buttons followed by an expiry or unavailable note. Destructive confirmations
 * need a second step through an AlertDialog; the others call env.onAction directly.
 */
@Composable
fun AskConfirmCard(block: AskBlock.Confirm, env: AskCardEnv) {
    val t = rememberAskKeyText()
    val cx = LocalContext.current
    // A delegated State, so the card recomposes as the clock value changes, and the countdown and
    // expiry check update without a new block.
    val nowClock by rememberNowSeconds()
    val date = remember(cx) { { ts: Long -> AskFormat.dateText(cx, ts) } }
    val summary = t.render(AskCardCopy.confirmSummary(block, env.locale, date)) ?: block.fallback
    val scope = AskCardCopy.confirmEffect(block)?.let { t.render(it) }
    val outcome = env.outcomes[block.actionId]
    val cardState = env.cardView(block.actionId)
    // Expiry is inclusive: with expiresAt 1000, a clock of 1000 already counts as expired. An
    // EXPIRED state from env also expires the card before that time.
    val expired = nowClock >= block.expiresAt || cardState.state == AskCardState.EXPIRED
    val running = block.actionId in env.running
    // Every condition must hold. The cancel button shares this flag, so neither button works once
    // expired, settled, running, in flight, missing from env.actions or not READY.
    val enabled =
        !expired && outcome == null && !running && !env.inFlight && env.actions[block.actionId] != null && cardState.state == AskCardState.READY
    // Holds the destructive dialog flag for this composition only; it is not keyed on the block.
    var showSure by remember { mutableStateOf(false) }
    CardShell {
        Text(
            summary,
            style = MaterialTheme.typography.titleSmall,
            modifier = Modifier.semantics { heading() },
        )
        if (scope != null) {
            Text(
                scope,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        if (outcome != null) {
            Text(
                t.textOr(AskCardCopy.outcomeKey(outcome), block.fallback),
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                val yes = t.textOr("ask.confirm.yes", block.fallback)
                // Destructive path: the first tap only opens the dialog, and onAction runs from
                // the dialog's confirm button. This button shows a warning icon, not the running
                // spinner.
                if (block.destructive) {
                    OutlinedButton(
                        onClick = { showSure = true },
                        enabled = enabled,
                        modifier = Modifier
                            .heightIn(min = 48.dp)
                            .arrivalFocus(),
                        border = BorderStroke(2.dp, MaterialTheme.colorScheme.error),
                    ) {
                        Icon(
                            Icons.Filled.Warning,
                            contentDescription = null,
                            modifier = Modifier
                                .padding(end = 8.dp)
                                .size(18.dp),
                            tint = MaterialTheme.colorScheme.error,
                        )
                        Text(yes)
                    }
                } else {
                    Button(
                        onClick = { env.onAction(block.actionId) },
                        enabled = enabled,
                        modifier = Modifier
                            .heightIn(min = 48.dp)
                            .arrivalFocus(),
                    ) {
                        if (running) {
                            CircularProgressIndicator(
                                modifier = Modifier
                                    .padding(end = 8.dp)
                                    .size(18.dp),
                                strokeWidth = 2.dp,
                            )
                        }
                        Text(yes)
                    }
                }
                // Cancel reports the action id to env.onConfirmCancel rather than closing anything
                // locally.
                OutlinedButton(
                    onClick = { env.onConfirmCancel(block.actionId) },
                    enabled = enabled,
                    modifier = Modifier.heightIn(min = 48.dp),
                ) {
                    Text(t.textOr("ask.confirm.no", block.fallback))
                }
            }
            when {
                // Expiry takes priority over UNAVAILABLE. The expired note keeps cardState's
                // runAgain value while forcing the EXPIRED state; otherwise a live countdown to
                // expiresAt is shown.
                expired -> AskCardNote(
                    AskCardView(AskCardState.EXPIRED, runAgain = cardState.runAgain),
                    env.onRunAgain,
                    enabled = !env.inFlight,
                )
                cardState.state == AskCardState.UNAVAILABLE ->
                    AskCardNote(cardState, env.onRunAgain)
                else -> Text(
                    t.textOr(
                        "ask.code.expires",
                        block.fallback,
                        mapOf("time" to AskFormat.countdown(cx, block.expiresAt, nowClock)),
                    ),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }

    // Confirming clears the flag before calling env.onAction, so the dialog closes in the same
    // step. Dismissing or tapping no only clears the flag. The body uses the scope line, or the
    // generic sure text when there is none.
    if (showSure) {
        AlertDialog(
            onDismissRequest = { showSure = false },
            confirmButton = {
                TextButton(onClick = {
                    showSure = false
                    env.onAction(block.actionId)
                }) {
                    Text(t.textOr("ask.confirm.yes", block.fallback))
                }
            },
            dismissButton = {
                TextButton(onClick = { showSure = false }) {
                    Text(t.textOr("ask.confirm.no", block.fallback))
                }
            },
            title = { Text(summary) },
            text = { Text(scope ?: t.textOr("ask.confirm.sure", block.fallback)) },
        )
    }
}

/**
 * Shows a finished outcome as one sentence beside a success or failure icon. The sentence is
 * rendered from AskCardCopy.outcome, with block.fallback used when rendering yields null.
 */
@Composable
fun AskOutcomeCard(block: AskBlock.Outcome) {
    val t = rememberAskKeyText()
    val cx = LocalContext.current
    val date = remember(cx) { { ts: Long -> AskFormat.dateText(cx, ts) } }
    val sentence = t.render(AskCardCopy.outcome(block, date)) ?: block.fallback
    // Only RESTORED and REFUNDED count as success; every other result gets the Clear icon in the
    // error colour.
    val succeeded = block.result == AskOutcomeResult.RESTORED ||
        block.result == AskOutcomeResult.REFUNDED
    CardShell {
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Icon(
                imageVector = if (succeeded) Icons.Filled.CheckCircle else Icons.Filled.Clear,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = if (succeeded) MaterialTheme.colorScheme.primary
                       else MaterialTheme.colorScheme.error,
            )
            Text(sentence, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * Shows a service notice as an icon whose shape and colour follow the level, next to the notice's
 * markdown body.
 */
@Composable
fun AskNoticeRow(block: AskBlock.Notice) {
    val t = rememberAskKeyText()
    // Used as an expression, this when must cover every level, so a new level will not compile
    // until both mappings handle it.
    val levelName = when (block.level) {
        AskNoticeLevel.INFO -> "info"
        AskNoticeLevel.DEGRADED -> "degraded"
        AskNoticeLevel.OUTAGE -> "outage"
    }
    // Empty fallback: with no level text, the icon gets a null description rather than an empty
    // one.
    val levelLabel = t.textOr("ask.notice.level.$levelName", "")
    val (icon, tint) = when (block.level) {
        AskNoticeLevel.INFO -> Icons.Filled.Info to MaterialTheme.colorScheme.onSurfaceVariant
        AskNoticeLevel.DEGRADED -> Icons.Filled.Warning to MaterialTheme.colorScheme.tertiary
        AskNoticeLevel.OUTAGE -> Icons.Filled.Warning to MaterialTheme.colorScheme.error
    }
    CardShell {
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Icon(
                icon,
                // The level is announced to screen readers, not only shown as an icon.
                contentDescription = levelLabel.ifEmpty { null },
                modifier = Modifier.size(20.dp),
                tint = tint,
            )
            AskMarkdown(block.md)
        }
    }
}

/** A handoff or support code: large, selectable, one tap from the clipboard. */
@Composable
fun AskCodeCard(block: AskBlock.Code, env: AskCardEnv) {
    val t = rememberAskKeyText()
    val cx = LocalContext.current
    val nowClock by rememberNowSeconds()
    val clipboard = LocalClipboardManager.current
    // Inclusive like the confirm card: at a clock equal to expiresAt the line switches to the
    // expired message. The copy button stays enabled after expiry.
    val expired = nowClock >= block.expiresAt

    CardShell {
        // Any kind other than HANDOFF uses the support caption key.
        val caption = t.textOr(
            "ask.code.caption.${if (block.kind == AskCodeKind.HANDOFF) "handoff" else "support"}",
            block.fallback,
        )
        Text(
            caption,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.semantics { heading() },
        )
        SelectionContainer {
            // Forced left-to-right direction keeps the code's characters in order inside
            // right-to-left layouts, and the monospace font gives every character the same width.
            Text(
                block.value,
                style = MaterialTheme.typography.titleLarge.copy(textDirection = TextDirection.Ltr),
                fontFamily = FontFamily.Monospace,
            )
        }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            // Puts the raw value on the clipboard, then calls env.onCopied. The handler is
            // remembered on clipboard, block and env.
            OutlinedButton(
                onClick = remember(clipboard, block, env) {
                    {
                        clipboard.setText(AnnotatedString(block.value))
                        env.onCopied()
                    }
                },
                modifier = Modifier.heightIn(min = 48.dp),
            ) {
                Text(t.textOr("ask.code.copy", block.fallback))
            }
            Text(
                if (expired) {
                    t.textOr("ask.card.expired", block.fallback)
                } else {
                    t.textOr(
                        "ask.code.expires",
                        block.fallback,
                        mapOf("time" to AskFormat.countdown(cx, block.expiresAt, nowClock)),
                    )
                },
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Shows why a request was refused, with an info icon and the keyed reason text. Below it, one
 * outlined button per alternative action id that env offers.
 */
@Composable
fun AskDeniedCard(block: AskBlock.Denied, env: AskCardEnv) {
    val t = rememberAskKeyText()
    CardShell {
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Icon(
                Icons.Filled.Info,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                t.textOr(block.reasonKey, block.fallback),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        if (block.alternatives.isNotEmpty()) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // An id missing from env.actions renders an unavailable placeholder, and
                // return@forEach moves on to the next id. Ids that are present become buttons.
                block.alternatives.forEach { actionId ->
                    val action = env.actions[actionId]
                    if (action == null) {
                        AskUnavailableButton(t.textOr("ask.card.unavailable", ""))
                        return@forEach
                    }
                    // Enabled from env.ready and the running set only. Unlike the action and
                    // confirm cards, inFlight and stored outcomes are not checked here.
                    OutlinedButton(
                        onClick = remember(env, actionId) { { env.onAction(actionId) } },
                        enabled = env.ready(actionId) && actionId !in env.running,
                        modifier = Modifier.heightIn(min = 48.dp),
                    ) {
                        // The label comes from the action object through AskCardCopy, not from a
                        // key on the block.
                        Text(AskCardCopy.alternativeLabel(action, t))
                    }
                }
            }
        }
    }
}

/**
 * Shows each choice as a chip, and tapping one passes that item string itself to env.onChoice.
 * Chips are enabled only while env.live is true and nothing is in flight.
 */
@Composable
fun AskChoicesRow(block: AskBlock.Choices, env: AskCardEnv) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // TextDirection.Content takes each label's direction from its own characters, so
        // mixed-script choices lay out correctly. A repeated item string yields a second chip with
        // the same remember keys.
        block.items.forEach { item ->
            AssistChip(
                onClick = remember(env, item) { { env.onChoice(item) } },
                label = { Text(item, style = TextStyle(textDirection = TextDirection.Content)) },
                enabled = env.live && !env.inFlight,
                modifier = Modifier.heightIn(min = 48.dp),
            )
        }
    }
}

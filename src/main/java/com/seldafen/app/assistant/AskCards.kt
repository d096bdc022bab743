package com.seldafen.app.assistant

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.seldafen.app.R

// region Markdown

/** Numbered list markers such as "1." or "2)". */
private val ORDERED_MARKER = Regex("""^(\d{1,3}[.)])\s+(.*)$""")

/**
 * Splits [md] into coarse blocks: "- " or "* " lines are bullets, "1." lines are numbered items,
 * and runs of other lines form paragraphs, which blank lines separate.
 */
internal fun mdBlocks(md: String): List<MdBlock> {
    val blocks = mutableListOf<MdBlock>()
    val paragraph = mutableListOf<String>()
    fun flush() {
        if (paragraph.isNotEmpty()) blocks += MdBlock.Paragraph(paragraph.joinToString(" "))
        paragraph.clear()
    }
    for (raw in md.lines()) {
        val line = raw.trim()
        val ordered = ORDERED_MARKER.find(line)
        when {
            line.isEmpty() -> flush()
            line.startsWith("- ") || line.startsWith("* ") -> {
                flush()
                blocks += MdBlock.BulletItem(line.substring(2).trim())
            }
            ordered != null -> {
                flush()
                blocks += MdBlock.OrderedItem(ordered.groupValues[1], ordered.groupValues[2])
            }
            else -> paragraph += line
        }
    }
    flush()
    return blocks
}

/** Inline `**bold**` and `` `code` `` spans; every other character is kept as written. */
internal fun mdInline(text: String): AnnotatedString = buildAnnotatedString {
    var i = 0
    while (i < text.length) {
        val close = when {
            text.startsWith("**", i) -> text.indexOf("**", i + 2).takeIf { it > i + 2 }
            text[i] == '`' -> text.indexOf('`', i + 1).takeIf { it > i + 1 }
            else -> null
        }
        when {
            close == null -> {
                append(text[i])
                i++
            }
            text[i] == '`' -> {
                withStyle(SpanStyle(fontFamily = FontFamily.Monospace)) { append(text.substring(i + 1, close)) }
                i = close + 1
            }
            else -> {
                withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(text.substring(i + 2, close)) }
                i = close + 2
            }
        }
    }
}

/** Renders assistant Markdown as paragraphs and list items. */
@Composable
fun AskMarkdown(md: String, modifier: Modifier = Modifier) {
    val style = MaterialTheme.typography.bodyMedium.copy(textDirection = TextDirection.Content)
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        mdBlocks(md).forEach { block ->
            when (block) {
                is MdBlock.Paragraph -> Text(mdInline(block.text), style = style)
                is MdBlock.BulletItem -> MdListRow("•", block.text, style)
                is MdBlock.OrderedItem -> MdListRow(block.marker, block.text, style)
            }
        }
    }
}

@Composable
private fun MdListRow(marker: String, text: String, style: androidx.compose.ui.text.TextStyle) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(marker, style = style)
        Text(mdInline(text), style = style, modifier = Modifier.weight(1f))
    }
}
// endregion

// region Shared pieces

/** An action button that shows a spinner while its action runs. */
@Composable
private fun AskRunButton(
    label: String,
    running: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    primary: Boolean,
    modifier: Modifier = Modifier,
) {
    val buttonModifier = modifier.heightIn(min = 48.dp)
    if (primary) {
        Button(onClick = onClick, enabled = enabled, modifier = buttonModifier) { RunLabel(label, running) }
    } else {
        OutlinedButton(onClick = onClick, enabled = enabled, modifier = buttonModifier) { RunLabel(label, running) }
    }
}

@Composable
private fun RunLabel(label: String, running: Boolean) {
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

/** The settled line under a card once its action has an outcome. */
@Composable
private fun OutcomeLine(outcome: AskActionOutcome, t: AskKeyText, fallback: String) {
    Text(
        t.textOr(AskCardCopy.outcomeKey(outcome), fallback),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * The buttons for a block's [actionIds]: ids without a definition in this turn show a disabled
 * placeholder; settled ones show their outcome; the rest run through [onAction].
 */
@Composable
private fun AskActionRow(
    actionIds: List<String>,
    actions: Map<String, AskAction>,
    running: Set<String>,
    outcomes: Map<String, AskActionOutcome>,
    live: Boolean,
    cardView: (String) -> AskCardView,
    onAction: (String) -> Unit,
    onRunAgain: () -> Unit,
    t: AskKeyText,
    fallback: String,
) {
    if (actionIds.isEmpty()) return
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        actionIds.forEachIndexed { index, id ->
            val action = actions[id]
            if (action == null) {
                AskUnavailableButton(t.textOr("ask.card.unavailable", ""))
                return@forEachIndexed
            }
            val outcome = outcomes[id]
            val view = cardView(id)
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                AskRunButton(
                    label = AskCardCopy.alternativeLabel(action, t),
                    running = id in running,
                    enabled = live && view.state == AskCardState.READY && id !in running && outcome == null,
                    onClick = remember(id, onAction) { { onAction(id) } },
                    primary = index == 0,
                )
                if (outcome != null) OutcomeLine(outcome, t, fallback) else AskCardNote(view, onRunAgain)
            }
        }
    }
}
// endregion

// region Diagnostics consent

/**
 * Asks the owner to share diagnostics: why they are needed, what is sent, and share / not now /
 * show the JSON. Once answered, the card shows the answer instead of the buttons.
 */
@Composable
fun AskDiagConsentCard(
    block: AskBlock.DiagRequest,
    outcome: AskActionOutcome?,
    ready: Boolean,
    onAction: () -> Unit,
    onNotNow: () -> Unit,
    onShowJson: () -> Unit,
    cardView: AskCardView,
    onRunAgain: () -> Unit,
) {
    val t = rememberAskKeyText()
    val share = stringResource(R.string.ask_card_diag_share)
    val showJson = stringResource(R.string.ask_card_diag_show_json)
    CardShell {
        Text(
            stringResource(R.string.ask_card_diag_share_title),
            style = MaterialTheme.typography.titleSmall,
            modifier = Modifier.semantics { heading() },
        )
        Text(t.textOr(block.whyKey, block.fallback), style = MaterialTheme.typography.bodyMedium)
        // What the shared snapshot holds, one line per requested part.
        block.scope.forEach { part ->
            t.text("ask.diag.bullet.$part")?.let { line ->
                Text("• $line", style = MaterialTheme.typography.bodySmall)
            }
        }
        when (outcome) {
            null -> {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Button(
                        onClick = onAction,
                        enabled = ready,
                        modifier = Modifier
                            .heightIn(min = 48.dp)
                            .arrivalFocus(),
                    ) { Text(share) }
                    TextButton(
                        onClick = onNotNow,
                        enabled = ready,
                        modifier = Modifier.heightIn(min = 48.dp),
                        content = ComposableSingletonsAskCards.notNowLabel,
                    )
                    TextButton(
                        onClick = onShowJson,
                        modifier = Modifier.heightIn(min = 48.dp),
                    ) { Text(showJson) }
                }
                AskCardNote(cardView, onRunAgain)
            }
            AskActionOutcome.APPLIED -> Text(
                t.textOr("ask.diag.shared", block.fallback),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            AskActionOutcome.CANCELLED -> Text(
                t.textOr("ask.diag.declined", block.fallback),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            else -> OutcomeLine(outcome, t, block.fallback)
        }
    }
}
// endregion

// region Proposal

/** A proposed action the owner can run with one tap; the label and effect come from its kind. */
@Composable
fun AskProposalCard(
    def: AskAction,
    running: Boolean,
    outcome: AskActionOutcome?,
    onAction: () -> Unit,
    ready: Boolean,
    cardView: AskCardView,
    onRunAgain: () -> Unit,
) {
    val t = rememberAskKeyText()
    val label = t.text("ask.proposal.${def.kind}") ?: AskCardCopy.alternativeLabel(def, t)
    CardShell {
        t.text("ask.proposal.${def.kind}.effect")?.let { effect ->
            Text(effect, style = MaterialTheme.typography.bodyMedium)
        }
        if (outcome != null) {
            OutcomeLine(outcome, t, label)
        } else {
            AskRunButton(
                label = label,
                running = running,
                enabled = ready && !running,
                onClick = onAction,
                primary = true,
                modifier = Modifier
                    .fillMaxWidth()
                    .arrivalFocus(),
            )
            AskCardNote(cardView, onRunAgain)
        }
    }
}
// endregion

// region Diagnosis

/** The on-device diagnosis: the verdict, how sure it is, each check, the findings and fixes. */
@Composable
fun AskDiagnosisCard(
    block: AskBlock.Diagnosis,
    actions: Map<String, AskAction>,
    running: Set<String>,
    onAction: (String) -> Unit,
    live: Boolean,
    outcomes: Map<String, AskActionOutcome>,
    cardView: (String) -> AskCardView,
    onRunAgain: () -> Unit,
) {
    val t = rememberAskKeyText()
    CardShell {
        Text(
            t.textOr("ask.diagnosis.state.${block.state.wire()}", block.fallback),
            style = MaterialTheme.typography.titleSmall,
            modifier = Modifier.semantics { heading() },
        )
        val confidence = when (block.confidence) {
            AskConfidence.LOW -> "low"
            AskConfidence.MEDIUM -> "medium"
            AskConfidence.HIGH -> "high"
        }
        t.text("ask.diagnosis.confidence.$confidence")?.let {
            Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // A possible cause is a guess, not a confirmed verdict.
        if (block.possible) {
            Text(
                t.textOr("ask.diagnosis.possible", stringResource(R.string.ask_card_possible_cause)),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        block.checks.forEach { check ->
            val key = AskCheckKey.serializer().descriptor.getElementName(check.key.ordinal)
            val result = AskCheckResult.serializer().descriptor.getElementName(check.result.ordinal)
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    t.textOr("ask.diagnosis.check.$key", key),
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1f),
                )
                Text(
                    t.textOr("ask.diagnosis.result.$result", result),
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (check.result == AskCheckResult.FAIL) {
                        MaterialTheme.colorScheme.error
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                )
            }
        }
        // A finding without its own text reads as the generic one.
        block.findings.forEach { finding ->
            Text(
                "• " + (t.text("ask.diagnosis.finding.${finding.code}") ?: t.textOr("ask.diagnosis.finding.generic", finding.code)),
                style = MaterialTheme.typography.bodySmall,
                color = if (finding.severity == AskFindingSeverity.ERROR) {
                    MaterialTheme.colorScheme.error
                } else {
                    MaterialTheme.colorScheme.onSurface
                },
            )
        }
        AskActionRow(block.actionIds, actions, running, outcomes, live, cardView, onAction, onRunAgain, t, block.fallback)
    }
}
// endregion

// region Facts

/** The client facts the reply refers to, each labelled, with one button that copies them all. */
@Composable
fun AskFactsCard(
    block: AskBlock.Facts,
    factValue: (String) -> AskFactValue,
    onCopied: () -> Unit,
) {
    val t = rememberAskKeyText()
    val clipboard = LocalClipboardManager.current
    val rows = block.keys.map { key ->
        val value = when (val v = factValue(key)) {
            is AskFactValue.Token -> t.textOr("ask.facts.value.${v.token}", v.token)
            is AskFactValue.Plan -> t.textOr("ask.status.tier.${v.tier.wireValue}", v.tier.wireValue)
            is AskFactValue.Text -> v.text
            AskFactValue.Unavailable -> t.textOr("ask.facts.value.not_available", "—")
        }
        t.textOr("ask.facts.label.$key", key) to value
    }
    CardShell {
        rows.forEach { (label, value) ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    label,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.weight(1f),
                )
                Text(value, style = MaterialTheme.typography.bodyMedium)
            }
        }
        t.text("ask.facts.copy_hint")?.let {
            Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        val copyAll = t.textOr("ask.facts.copy_all", stringResource(R.string.ask_card_copy_all))
        OutlinedButton(
            onClick = {
                clipboard.setText(AnnotatedString(rows.joinToString("\n") { (label, value) -> "$label: $value" }))
                onCopied()
            },
            modifier = Modifier.heightIn(min = 48.dp),
        ) { Text(copyAll) }
    }
}
// endregion

// region Connection

/** The live connection line plus the block's connection actions. */
@Composable
fun AskConnectionCard(
    block: AskBlock.Connection,
    connectionSummary: String,
    actions: Map<String, AskAction>,
    onAction: (String) -> Unit,
    live: Boolean,
    cardView: (String) -> AskCardView,
    onRunAgain: () -> Unit,
) {
    val t = rememberAskKeyText()
    CardShell {
        Text(
            t.textOr("ask.facts.label.connection", block.fallback),
            style = MaterialTheme.typography.titleSmall,
            modifier = Modifier.semantics { heading() },
        )
        Text(connectionSummary.ifEmpty { block.fallback }, style = MaterialTheme.typography.bodyMedium)
        AskActionRow(
            block.actionIds, actions, emptySet(), emptyMap(), live, cardView, onAction, onRunAgain, t, block.fallback,
        )
    }
}
// endregion

// region Snippet

/** A snippet to paste elsewhere: shown as-is, selectable, with a copy button. */
@Composable
fun AskSnippetCard(block: AskBlock.Snippet, onCopied: () -> Unit) {
    val t = rememberAskKeyText()
    val clipboard = LocalClipboardManager.current
    CardShell {
        Text(
            t.textOr("ask.snippet.label", block.lang),
            style = MaterialTheme.typography.labelLarge,
            modifier = Modifier.semantics { heading() },
        )
        SelectionContainer {
            Text(
                block.value,
                style = MaterialTheme.typography.bodyMedium.copy(textDirection = TextDirection.Ltr),
                fontFamily = FontFamily.Monospace,
            )
        }
        val copy = t.textOr("ask.snippet.copy", stringResource(R.string.ask_card_copy))
        OutlinedButton(
            onClick = {
                clipboard.setText(AnnotatedString(block.value))
                onCopied()
            },
            modifier = Modifier.heightIn(min = 48.dp),
        ) { Text(copy) }
    }
}
// endregion

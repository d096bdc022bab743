/*
 * Renders a plan offer as a Compose card whose middle section depends on the model's mode, and
 * reports the chosen product back through a callback. Copy references are turned into strings by
 * one shared resolver that substitutes the caller's fallback when a reference cannot be rendered.
 * The top-level composable owns the selected row index and passes each row its selected flag and a
 * setter, so the private row composable holds no state. The button reads that index back when
 * pressed.
 */
package com.seldafen.app.assistant

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * The plan offer card: a heading, an optional trigger line, then per mode a
 * spinner, a radio group of plan rows, the unpriced period list or the
 * already-subscribed note; followed by the terms with legal links, the
 * stay-free note and the CTA. The CTA hands the selected product id (or null
 * when no row is selected) to [onContinue].
 */
@Composable
fun AskPlanOfferCard(
    model: PlanOfferModel,
    fallback: String,
    onContinue: (productId: String?) -> Unit,
    onOpenUrl: (String) -> Unit,
) {
    val text = rememberAskKeyText()
    // render may return null, and then every copy reference shows the caller's fallback string.
    // Remembering the lambda keyed on text and fallback keeps one instance across recompositions,
    // so each PlanRow receives the same resolver until either input changes.
    val resolve: (CopyRef) -> String =
        remember(text, fallback) { { ref: CopyRef -> text.render(ref) ?: fallback } }
    // The selection resets whenever the offered products change.
    val planKeys = model.rows.map { it.productId }
    // The index starts at 0, so the first row is preselected, and it survives configuration
    // changes. Because planKeys is the remember key, going from products [a, b] with index 1 to
    // [a, b, c] starts over at 0. A reorder of the same ids also resets it.
    var selected by rememberSaveable(planKeys) { mutableStateOf(0) }

    CardShell {
        Text(
            text = resolve(model.header),
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.semantics { heading() },
        )
        // A null trigger adds nothing, so the heading is followed directly by the mode section.
        model.trigger?.let { trigger ->
            Text(
                text = resolve(trigger),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        when (model.mode) {
            PlanOfferMode.LOADING -> {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        strokeWidth = 2.dp,
                    )
                    // This and the other textOr calls look up fixed keys rather than model
                    // references, with the same fallback when a key has no text.
                    Text(
                        text = text.textOr("ask.card.running", fallback),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            PlanOfferMode.READY -> {
                // The period choice as a radio group.
                Column(
                    modifier = Modifier.selectableGroup(),
                    verticalArrangement = Arrangement.Top,
                ) {
                    // Row taps are blocked when the model is inert, but the button's state comes
                    // only from ctaEnabled, so it can still be pressed while rows are inert.
                    model.rows.forEachIndexed { index, row ->
                        PlanRow(
                            row = row,
                            selected = selected == index,
                            enabled = !model.inert,
                            resolve = resolve,
                            onSelect = { selected = index },
                        )
                    }
                }
            }
            // Here the model's periods list is shown, not rows, so no radio row can be tapped in
            // this mode.
            PlanOfferMode.UNPRICED -> {
                // Period names plus a note, without prices.
                model.periods.forEach { period ->
                    Text(
                        text = resolve(period),
                        style = MaterialTheme.typography.titleSmall,
                    )
                }
                Text(
                    text = text.textOr("ask.plan.unpriced", fallback),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            PlanOfferMode.ENTITLED -> {
                Text(
                    text = text.textOr("ask.plan.already", fallback),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        // The terms lines and both legal link buttons appear together and only when terms is
        // non-empty. With an empty list neither is shown.
        if (model.terms.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                model.terms.forEach { term ->
                    Text(
                        text = resolve(term),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // FlowRow lets the second link wrap onto a new line when the two labels do not fit
            // side by side.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(
                    onClick = { onOpenUrl("https://vendor.example/legal/terms") },
                ) { Text(text = text.textOr("ask.plan.terms", fallback)) }
                TextButton(
                    onClick = { onOpenUrl("https://vendor.example/legal/privacy") },
                ) { Text(text = text.textOr("ask.plan.privacy", fallback)) }
            }
        }
        model.stayFree?.let { stay ->
            Text(
                text = resolve(stay),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The button is absent when cta is null. The click reads rows without checking the mode.
        // With rows empty, getOrNull(0) gives null and onContinue(null) is called. If a non-ready
        // mode still carries rows, index 0 passes the first row's product id even though no radio
        // row is on screen.
        model.cta?.let { cta ->
            Button(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp),
                enabled = model.ctaEnabled,
                onClick = {
                    onContinue(model.rows.getOrNull(selected)?.productId)
                },
            ) { Text(text = resolve(cta)) }
        }
    }
}

/**
 * One period row of the radio group: the whole row is the tap target and
 * carries the radio semantics.
 */
@Composable
private fun PlanRow(
    row: PlanOfferRow,
    selected: Boolean,
    enabled: Boolean,
    resolve: (CopyRef) -> String,
    onSelect: () -> Unit,
) {
    // The selectable modifier makes the whole row the click and accessibility target. The 48 dp
    // minimum height keeps the touch target large even when the text is short.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .selectable(
                selected = selected,
                enabled = enabled,
                role = Role.RadioButton,
                onClick = onSelect,
            )
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null onClick leaves clicks and radio semantics to the row's selectable modifier, so
        // screen readers do not announce the row and the button as two separate controls.
        RadioButton(selected = selected, onClick = null, enabled = enabled)
        // weight(1f) gives the text column all width left after the radio button, so long prices
        // wrap instead of pushing past the row.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 12.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                text = resolve(row.period),
                style = MaterialTheme.typography.titleSmall,
            )
            Text(
                text = resolve(row.billed),
                style = MaterialTheme.typography.titleLarge,
            )
            // The per-month line is optional. When it is null the billed amount is followed
            // directly by the badges.
            row.perMonth?.let { perMonth ->
                Text(
                    text = resolve(perMonth),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The savings badge and trial text share a wrapping row. If both are null, this row is
            // empty.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                row.savings?.let { savings ->
                    Surface(
                        color = MaterialTheme.colorScheme.primaryContainer,
                        shape = MaterialTheme.shapes.small,
                    ) {
                        Text(
                            text = resolve(savings),
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurface,
                        )
                    }
                }
                row.trial?.let { trial ->
                    Text(text = resolve(trial), style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/*
 * Builds the empty-state view of the Assistant sheet: a promise line, a button that opens a bottom
 * sheet showing the envelope text, and starter chips. askStarters maps the entry string to an
 * ordered list of text keys, and AskEmptyState resolves each key through the text lookup. A chip
 * is drawn only when that lookup gives non-empty text. Tapping a chip passes its resolved label to
 * onStarter. The sheet appears while showSheet is true and loads its text from the suspend
 * envelope call each time it opens.
 */
package com.seldafen.app.assistant

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

/** Entries that get topic-specific chips; everything else gets all three starters. */
internal fun askStarters(entry: String): List<String> = when (entry) {
    "health", "connect_fault" -> listOf(CHECK_CONNECTION, WHAT_CAN_YOU_HELP_WITH)
    "paywall" -> listOf(PLANS_PRICING, WHAT_CAN_YOU_HELP_WITH)
    "account_help" -> listOf(WHAT_CAN_YOU_HELP_WITH, CHECK_CONNECTION)
    else -> listOf(WHAT_CAN_YOU_HELP_WITH, CHECK_CONNECTION, PLANS_PRICING)
}

/**
 * These are lookup keys for textOr, not display text; for example, entry "paywall" yields the
 * plans chip and then the help chip, while an unlisted entry such as "settings" yields all three.
 */
private const val CHECK_CONNECTION = "ask.starter.check_connection"
private const val PLANS_PRICING = "ask.starter.plans_pricing"
private const val WHAT_CAN_YOU_HELP_WITH = "ask.starter.what_can_you_help_with"

/**
 * Shown when the Assistant sheet opens empty: the promise text, a "What the Assistant sees"
 * preview of [envelope] in a bottom sheet, and chips prefilled by [entry]. A chip is a prefill
 * only and requires its own explicit tap.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AskEmptyState(
    entry: String,
    enabled: Boolean,
    envelope: suspend () -> String,
    onStarter: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val text = rememberAskKeyText()
    var showSheet by remember { mutableStateOf(false) }
    // Starts empty, so the sheet shows blank text until envelope returns. After that it keeps the
    // last loaded text between openings.
    var json by remember { mutableStateOf("") }

    Column(
        modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(text.textOr("ask.empty.promise", ""), style = MaterialTheme.typography.bodyLarge)
        TextButton(
            onClick = { showSheet = true },
            modifier = Modifier.heightIn(min = 48.dp),
        ) { Text(text.textOr("ask.empty.what_it_sees", "")) }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Chip order follows the list order returned by askStarters.
            askStarters(entry).forEach { key ->
                val label = text.textOr(key, "")
                // A key whose lookup resolves to empty text produces no chip, so fewer chips than
                // keys may appear.
                if (label.isNotEmpty()) {
                    // onStarter receives the resolved label, not the key. When enabled is false,
                    // the chip is still shown but cannot be tapped.
                    AssistChip(
                        onClick = { onStarter(label) },
                        label = { Text(label) },
                        modifier = Modifier.heightIn(min = 48.dp),
                        enabled = enabled,
                    )
                }
            }
        }
    }

    if (showSheet) {
        // The effect enters composition with the sheet, so envelope runs again on every opening.
        // It is cancelled if the sheet closes before the call finishes.
        LaunchedEffect(Unit) { json = envelope() }
        // Dismissing clears showSheet, which removes both the sheet and the loading effect.
        ModalBottomSheet(
            onDismissRequest = { showSheet = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        ) {
            Column(
                Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Lets the user select and copy the monospace envelope text.
                SelectionContainer {
                    Text(
                        text = json,
                        fontFamily = FontFamily.Monospace,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/*
 * Renders a card listing an assistant answer's cited sources: a heading, up to MAX_SOURCES rows
 * with title, domain and an optional open button, then a note. Labels come from rememberAskKeyText
 * lookups with the block's fallback. The open button appears only when openUrl() returns a URL,
 * and a click hands that URL to env.onOpenSource.
 */
package com.seldafen.app.assistant

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** At most this many cited sources are shown. */
internal const val MAX_SOURCES: Int = 4

/** The URL to open for a cited source: only an openable https URL opens the
 * browser; anything else yields null, so no open button is shown. */
internal fun AskSourceItem.openUrl(): String? =
    url?.takeIf { openable && it.startsWith("https://") }

@Composable
internal fun AskSourcesCard(
    block: AskBlock.Sources,
    env: AskCardEnv,
) {
    val l = rememberAskKeyText()
    CardShell {
        Text(
            l.textOr("ask.sources.heading", block.fallback),
            modifier = Modifier.semantics { heading() },
            style = MaterialTheme.typography.titleSmall,
        )
        // Extra sources are dropped, so six items show only the first four. An empty list leaves
        // just the heading and the note.
        block.items.take(MAX_SOURCES).forEach { source ->
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The weighted column takes the width left over after the button, so long titles
                // wrap or ellipsize instead of pushing the button out.
                Column(Modifier.weight(1f)) {
                    Text(
                        source.title,
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The domain is forced left-to-right so it still reads correctly in
                    // right-to-left locales.
                    Text(
                        source.domain,
                        style = MaterialTheme.typography.bodySmall.merge(
                            TextStyle(textDirection = TextDirection.Ltr),
                        ),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                val openUrl = source.openUrl()
                if (openUrl != null) {
                    OutlinedButton(
                        onClick = { env.onOpenSource(openUrl) },
                        modifier = Modifier.heightIn(min = 48.dp),
                    ) { Text(l.textOr("ask.sources.open", block.fallback)) }
                }
            }
        }
        // Unlike the heading and button label, the note does not use block.fallback.
        Text(
            l.textOr("ask.sources.note", ""),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

package com.seldafen.app.assistant

import android.text.Spannable
import android.text.SpannableString
import android.text.style.LocaleSpan
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale

/** Custom announcer for new replies; null falls back to the view's accessibility announcement. */
val LocalReplyAnnouncer: ProvidableCompositionLocal<((CharSequence) -> Unit)?> = compositionLocalOf { null }

/** Language tag of the reply being shown; null when unknown. */
val LocalReplyLanguage: ProvidableCompositionLocal<String?> = compositionLocalOf { null }

/**
 * The Ask conversation thread: the scrolling list of turns, auto-follow
 * scrolling with the new-reply pill, and TalkBack announcement of new
 * replies.
 */
@Composable
fun AskThread(
    turns: List<AskDisplayTurn>,
    loaded: Boolean,
    sending: Boolean,
    canRetry: Boolean,
    baseEnv: AskCardEnv,
    entry: String,
    envelope: suspend () -> String,
    onStarter: (String) -> Unit,
    modifier: Modifier = Modifier,
    /** Called with the user text before a reply when the user asks to run that reply again. */
    onRunAgain: (String) -> Unit = {},
) {
    val listState = rememberLazyListState()
    val tr = rememberAskKeyText()
    val scope = rememberCoroutineScope()
    val lastAssistantIndex = turns.indexOfLast { it is AskDisplayTurn.Assistant }
    // Includes the pending-reply row while sending, so scroll targets land on the spinner rather
    // than the last turn.
    val itemCount = turns.size + (if (sending) 1 else 0)

    // Re-baselined when loading finishes, so the initial load does not
    // count as new turns.
    var shownTurns by remember(loaded) { mutableStateOf(turns.size) }
    var newReplyPill by remember { mutableStateOf(false) }

    // A loaded thread opens at its newest item.
    LaunchedEffect(loaded) {
        if (loaded && itemCount > 0) listState.scrollToItem(itemCount - 1)
    }

    LaunchedEffect(turns.size, sending, loaded) {
        if (!loaded) return@LaunchedEffect
        if (turns.size > shownTurns || sending) {
            if (itemCount > 0) {
                val lastVisible = listState.layoutInfo.visibleItemsInfo.lastOrNull()
                // Near the bottom means the last visible item is one of the final three. With 10
                // items, indexes 7 to 9 count. When nothing is laid out yet, the index falls back
                // to 0, which only counts when there are at most 3 items.
                val wasNearBottom = (lastVisible?.index ?: 0) >= itemCount - 3
                // A message the user just sent, or a send in progress, always scrolls to the
                // bottom, even when the user had scrolled up.
                val sentByUser = turns.lastOrNull() is AskDisplayTurn.User || sending
                if (wasNearBottom || sentByUser) {
                    listState.animateScrollToItem(itemCount - 1)
                } else {
                    newReplyPill = true
                }
            }
        }
        // Updated even when the pill was shown instead of scrolling, so each new turn triggers the
        // check only once.
        shownTurns = turns.size
    }
    LaunchedEffect(listState.canScrollForward) {
        // Clears the pill whenever the list reaches its end, whether the user tapped the pill or
        // scrolled there by hand.
        if (!listState.canScrollForward) newReplyPill = false
    }

    AnnounceNewReply(turns, loaded)

    // A new reply that needs a tap gets focus after a short delay; the
    // reply already present when the thread loaded is skipped.
    val confirmFocus = remember { FocusRequester() }
    val lastResponse = (turns.lastOrNull() as? AskDisplayTurn.Assistant)?.response
    // Captured once per value of loaded, so the reply already present when loading finishes never
    // takes focus. Only replies that arrive afterwards do.
    val firstTurnId = remember(loaded) { lastResponse?.turnId }
    val responseTurnId = lastResponse?.turnId
    LaunchedEffect(responseTurnId, loaded) {
        if (!loaded) return@LaunchedEffect
        val response = lastResponse ?: return@LaunchedEffect
        // Skips the reply captured at load, matching the announcement rule.
        if (response.turnId == firstTurnId) return@LaunchedEffect
        val needsTap = response.blocks.any { block -> needsAttention(block) }
        if (!needsTap) return@LaunchedEffect
        // Let the card commit before moving focus.
        delay(400)
        // Focus can fail if no card has attached confirmFocus, for example when the card has
        // scrolled out of composition. That failure is ignored.
        runCatching { confirmFocus.requestFocus() }
    }

    Box(modifier, contentAlignment = Alignment.TopStart) {
        // An empty, loaded thread shows the empty state with starter prompts.
        if (loaded && turns.isEmpty() && !sending) {
            AskEmptyState(entry = entry, enabled = !sending, envelope = envelope, onStarter = onStarter)
        }

        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            itemsIndexed(turns) { index, _ ->
                // Only the newest assistant card is interactive; older cards stay read-only.
                ItemContentLambda(
                    turns, canRetry, turns, sending, lastAssistantIndex, baseEnv, onRunAgain, confirmFocus,
                ).invoke(this, index)
            }
            // Pending-reply row while a message is being sent.
            if (sending) item { CircularProgressIndicator() }
        }
        if (newReplyPill) {
            Button(
                onClick = {
                    newReplyPill = false
                    scope.launch { listState.animateScrollToItem(itemCount - 1) }
                },
                modifier = Modifier.align(Alignment.BottomCenter).padding(8.dp),
            ) { Text(tr.textOr("ask.thread.new_reply", "")) }
        }
    }
}

/**
 * The user's own message: right-aligned, visually distinct in color, and
 * capped at 80% of the list width.
 */
@Composable
fun UserBubble(text: String, notSent: Boolean) {
    val tr = rememberAskKeyText()
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        Column(
            Modifier
                .align(Alignment.CenterEnd)
                .widthIn(max = maxWidth * 0.8f),
            horizontalAlignment = Alignment.End,
        ) {
            Surface(
                shape = RoundedCornerShape(16.dp, 16.dp, 4.dp, 16.dp),
                color = MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.onPrimary,
            ) {
                SelectionContainer {
                    Text(
                        text,
                        Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                        style = TextStyle(
                            fontSize = MaterialTheme.typography.bodyLarge.fontSize,
                            textDirection = TextDirection.Content,
                        ),
                    )
                }
            }
            if (notSent) {
                Text(
                    tr.textOr("ask.bubble.not_sent", ""),
                    Modifier.padding(top = 2.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Announces each new assistant reply once for accessibility, tagged with
 * the reply's language when it is known.
 */
@Composable
private fun AnnounceNewReply(turns: List<AskDisplayTurn>, loaded: Boolean) {
    val view = LocalView.current
    val announcer = LocalReplyAnnouncer.current
    val context = LocalContext.current
    val tr = rememberAskKeyText()
    // App locale from the current configuration, falling back to the default locale.
    val appLocale = LocalConfiguration.current.locales[0] ?: Locale.getDefault()
    val lastAssistant = turns.lastOrNull() as? AskDisplayTurn.Assistant
    // Starts at the newest reply when loading finishes, so opening a thread does not announce an
    // old reply. Only a later turn id is spoken.
    var announcedTurnId by remember(loaded) { mutableStateOf(lastAssistant?.response?.turnId) }
    LaunchedEffect(lastAssistant?.response?.turnId, loaded) {
        val response = lastAssistant?.response ?: return@LaunchedEffect
        if (!loaded || response.turnId == announcedTurnId) return@LaunchedEffect
        // Set before the blank check, so a reply whose announcement text is blank is not retried
        // on later recompositions.
        announcedTurnId = response.turnId
        val spoken = AskAnnouncement.text(response, tr, appLocale) { epochMs ->
            AskFormat.dateText(context, epochMs)
        }
        if (spoken.isBlank()) return@LaunchedEffect
        val announcement = SpannableString(spoken).apply {
            // The span covers the whole text so speech output uses the reply's language. With no
            // usable tag, the text is spoken in the default voice.
            AskReplyLanguage.sanitized(response.lang)?.let { tag ->
                setSpan(LocaleSpan(Locale.forLanguageTag(tag)), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        // A provided announcer replaces the view announcement entirely. The two are never both
        // used.
        announcer?.invoke(announcement) ?: view.announceForAccessibility(announcement)
    }
}

/*
 * Renders one row of the conversation list according to the kind of its turn: user turns become
 * bubbles, assistant turns become cards and unparsed turns become a short notice. For an assistant
 * turn it derives per-reply state: language, layout direction, clock and the preceding user text.
 * It then builds a remembered card view provider and a remembered run-again action from that
 * state. Both are placed into a copy of the shared AskCardEnv before the card is drawn.
 */
package com.seldafen.app.assistant

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import com.seldafen.app.R

/**
 * Holds one snapshot of the list and its send state. invoke runs once per row with that row's
 * index.
 */
class ItemContentLambda(
    private val items: List<*>,
    private val canRetry: Boolean,
    private val turns: List<*>,
    private val sending: Boolean,
    private val lastAssistantIndex: Int,
    private val baseEnv: AskCardEnv,
    private val onRunAgain: (String) -> Unit,
    private val arrivalFocus: FocusRequester?,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The turn is read from items, but position checks below use turns.lastIndex and
        // lastAssistantIndex. The cast throws if an item is not an AskDisplayTurn.
        val turn = items[index] as AskDisplayTurn
        when (turn) {
            is AskDisplayTurn.User -> {
                // The bubble is marked not sent only for the final turn while retry is allowed and
                // nothing is sending. For example, with three turns, index 2, canRetry true and
                // sending false, notSent is true.
                UserBubble(
                    text = turn.text,
                    notSent = canRetry && index == turns.lastIndex && !sending,
                )
            }
            is AskDisplayTurn.Assistant -> {
                val responseReplyLanguage = AskReplyLanguage.sanitized(
                    turn.response.lang
                )
                // A null direction falls back to the surrounding layout direction below.
                val responseDirection = AskReplyLanguage.layoutDirection(
                    turn.response.lang
                )
                // isLastItem governs latest styling and arrival focus, while isLatestAssistant
                // governs the clock and live actions. The two differ when a user turn follows the
                // last reply.
                val isLastItem = index == turns.lastIndex
                val isLatestAssistant = index == lastAssistantIndex
                // The run-again text comes from the user turn right before
                // this reply, if there is one.
                val precedingUser =
                    (turns.getOrNull(index = index - 1) as? AskDisplayTurn.User)?.runAgainText
                // Only the newest reply reads the clock; older replies use 0.
                val replyClockS =
                    if (isLatestAssistant) rememberNowSeconds().value else 0L
                // The clock is one of the keys, so the newest reply gets a new provider each time
                // rememberNowSeconds changes. Older replies keep theirs because their clock stays
                // 0.
                val cardView = remember(turn, isLatestAssistant, replyClockS, baseEnv, precedingUser) {
                    AskCardViewProvider(turn, isLatestAssistant, replyClockS, baseEnv, precedingUser)
                }
                // The action is rebuilt only when the preceding text or the callback changes.
                val runAgain = remember(precedingUser, onRunAgain) {
                    RunAgainAction(precedingUser, onRunAgain)
                }
                val cardEnv = baseEnv.copy(
                    actions = turn.response.actions,
                    // Only the newest reply keeps its actions enabled, and
                    // only while nothing is being sent.
                    live = isLatestAssistant && !sending,
                    // The card view closes over this turn and its own clock.
                    cardView = cardView,
                    onRunAgain = runAgain,
                )
                // Provide the reply's own language and layout direction to
                // everything inside the card.
                CompositionLocalProvider(
                    LocalReplyLanguage provides
                        responseReplyLanguage,
                    LocalLayoutDirection provides
                        (responseDirection ?: LocalLayoutDirection.current),
                ) {
                    AskTurnCardContent(
                        turn = turn,
                        env = cardEnv,
                        isLatest = isLastItem,
                        arrivalFocus = arrivalFocus,
                    ).invoke()
                }
            }
            // Unparsed is matched by equality, as a single object, rather than with an is check.
            AskDisplayTurn.Unparsed -> {
                Text(
                    text = stringResource(
                        R.string.ask_unparsed_turn
                    ),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

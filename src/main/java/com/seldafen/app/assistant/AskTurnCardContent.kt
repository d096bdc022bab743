/*
 * Wraps one assistant turn and its card environment so the card can be drawn by a plain invoke
 * call. Arrival focus is handed on only for the latest turn.
 */
package com.seldafen.app.assistant

import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester

/** Renders [AskTurnCard] for one assistant turn. */
internal class AskTurnCardContent(
    private val turn: AskDisplayTurn,
    private val env: AskCardEnv,
    private val isLatest: Boolean,
    private val arrivalFocus: FocusRequester?,
) {
    @Composable
    operator fun invoke() {
        // With isLatest false, arrivalFocus becomes null, so older cards never receive the focus
        // requester. The cast fails for any non-Assistant turn.
        AskTurnCard(
            response = (turn as AskDisplayTurn.Assistant).response,
            env = env,
            latest = isLatest,
            arrivalFocus = if (isLatest) arrivalFocus else null,
        )
    }
}

/*
 * Runs one accepted action card for the Ask view-model and feeds the result back. For write
 * actions it first persists a STARTED outcome, then calls the executor with the purchase mode of
 * the first plan offer block, if any. It then routes the effect to a confirm step, to the UI, or
 * nowhere. Last, it records the outcome and reports it as an event.
 */
package com.seldafen.app.assistant

import android.app.Activity

/**
 * Runs an accepted action to completion.
 */
internal class AskActionRunner(
    private val viewModel: AskViewModel,
    private val response: AskTurnResponse,
    private val actionId: String,
    private val action: AskAction,
    private val activity: Activity?,
    private val productId: String?,
)
{
    /**
     * Runs one action to completion. [write] records the started outcome
     * before running and posts the result afterwards.
     */
    suspend fun run(write: Boolean) {
        if (write) {
            viewModel.transcriptStore.recordOutcome(
                response.turnId,
                actionId,
                AskActionOutcome.STARTED.wire(),
            )
        }
        val plan = response.blocks
            .filterIsInstance<AskBlock.PlanOffer>()
            .firstOrNull()
            ?.purchaseMode
        val result = viewModel.actionExecutor.execute(
            action = action,
            activity = activity,
            purchaseMode = plan,
            productId = productId,
        )
        // Clears the running flag before any confirm step runs. The finally block in performAction
        // removes the id again, which does nothing on a set.
        viewModel._cardRunning.value -= actionId
        when (val effect = result.effect) {
            is AskActionEffect.ConfirmToken ->
                viewModel.runConfirm(actionId, effect.token)

            null -> Unit

            else -> viewModel._effects.trySend(effect)
        }
        if (write) {
            viewModel.markOutcome(actionId, result.outcome)
            // Post the result as a conversation event.
            viewModel.sendEventNow(
                AskEvent.ActionResult(
                    actionId = actionId,
                    outcome = result.outcome,
                    code = result.code,
                ),
            )
        }
    }
}

package com.seldafen.app

import com.seldafen.app.assistant.AskActionOutcome
import com.seldafen.app.assistant.AskBlock
import com.seldafen.app.assistant.AskDisplayTurn
import com.seldafen.app.assistant.AskViewModel
import com.seldafen.tunnel.service.TunnelSettingsGateway
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The support assistant (job 25): a question leads to a proposed action, which the user confirms
 * and the app carries out; what the server carries out (a billing re-check) goes through its
 * confirm step.
 */
@RunWith(RobolectricTestRunner::class)
class AssistantTest : OnStandIns() {
    private val app get() = RuntimeEnvironment.getApplication() as FvpnApplication

    @Test
    fun aQuestionLeadsToAnActionThatIsConfirmedAndCarriedOut() {
        // Precondition: the kill switch starts off, so the later wait for true shows that the
        // performed action changed it.
        assertFalse(runBlocking { TunnelSettingsGateway.current(app).killSwitch })
        val vm = app.graph.askViewModel("other")
        vm.sendText("Please turn on the kill switch")
        val proposal = AppHost.idleUntil("a proposal") { lastReply(vm)?.blocks?.filterIsInstance<AskBlock.Proposal>()?.firstOrNull() }
        // Accepting the proposal; the two waits that follow check its effect on the stored setting
        // and on the card's outcome separately.
        vm.performAction(proposal.actionId, null)
        AppHost.idleUntil("the setting changed") { runBlocking { TunnelSettingsGateway.current(app).killSwitch }.takeIf { it } }
        AppHost.idleUntil("the card applied") { vm.cardOutcome.value[proposal.actionId]?.takeIf { it == AskActionOutcome.APPLIED } }

        // What the server carries out goes through its confirm step.
        AppHost.idleUntil("the reply to the result") { lastReply(vm)?.takeIf { it.actions.isEmpty() } }
        vm.sendText("I was charged but the app shows the free plan")
        val confirm = AppHost.idleUntil("a proposal to confirm") { lastReply(vm)?.blocks?.filterIsInstance<AskBlock.Confirm>()?.firstOrNull() }
        vm.performAction(confirm.actionId, null)
        // Looks through every assistant turn rather than only the last reply, so the Status block
        // is found whichever reply carries it.
        val status = AppHost.idleUntil("the re-check's status") {
            vm.turns.value.filterIsInstance<AskDisplayTurn.Assistant>().flatMap { it.response.blocks }.filterIsInstance<AskBlock.Status>().firstOrNull()
        }
        assertFalse(status.entitled)
        assertEquals(AskActionOutcome.APPLIED, vm.cardOutcome.value[confirm.actionId])
    }

    /**
     * Null when the latest turn is not an assistant turn, such as the user's message just sent, so
     * the callers' waits keep polling.
     */
    private fun lastReply(vm: AskViewModel) = (vm.turns.value.lastOrNull() as? AskDisplayTurn.Assistant)?.response
}

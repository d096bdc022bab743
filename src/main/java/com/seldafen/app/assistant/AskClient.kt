/*
 * Sends assistant requests by feeding events into the AskStep state machine and carrying out each
 * POST it asks for through the control-plane client. Each public call builds a first event (a
 * turn, a retry or a confirm), and drive loops until a step asks for no further send. Each pass
 * waits until the step's notBefore, posts, turns the outcome into an answer or transport event and
 * steps again. finish and confirmAction then map the terminal outcome to result types, recording
 * turns in the transcript store. The retry state from the last message send is the only mutable
 * state kept between calls.
 */
package com.seldafen.app.assistant

import com.seldafen.app.account.ControlPlaneClient
import com.seldafen.app.account.ControlPlaneOutcome
import com.seldafen.core.wire.ReasonCode
import java.security.SecureRandom
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The Ask control-plane client: one method per assistant POST, each driving [AskStep].
 */
class AskClient(
    private val controlPlaneClient: ControlPlaneClient,
    private val transcriptStore: AskTranscriptStore,
    /** Clock used for the throttle waits. */
    private val nowMs: () -> Long = { System.currentTimeMillis() },
    /** Source of the 16-hex per-turn id. */
    private val freshId: () -> String = { newTurnId() },
    /** Door routing passed to every [AskStep] step. */
    private val door: (String) -> String? = AskStep.DOOR,
) {
    /**
     * The state the retry re-runs on, kept private to the client. `@Volatile` because the send
     * paths call the suspending [drive] off the calling thread.
     */
    @Volatile
    private var retryState: JsonElement? = null

    /**
     * Send a chat turn; a retry re-runs the retained state. The user's turn is recorded before
     * dispatch; a retried turn is not recorded again.
     */
    suspend fun sendMessage(
        text: String,
        client: AskClientInfo,
        context: AskContextEnvelope? = null,
        diag: AskDiagSnapshot? = null,
        handoffCode: String? = null,
        retry: Boolean = false,
    ): AskSendResult {
        // Captures the retained state before it is cleared below; a retry with no retained state
        // falls through to a fresh turn built from text.
        val retried = if (retry) retryState else null
        if (!retry) transcriptStore.recordUserTurn(text)
        // Clearing before the send means a drive that ends in null leaves nothing to retry; only a
        // drive that reaches a terminal step sets the state again.
        retryState = null
        val first = if (retried != null) {
            step(retried, buildJsonObject { put("kind", "retry") })
        } else {
            step(
                null,
                turn(
                    ctx = transcriptStore.ctx.first(),
                    message = AskMessage(text = text, handoffCode = handoffCode),
                    event = null,
                    client = client,
                    context = context,
                    diag = diag,
                ),
            )
        }
        // drive returns null when the first step or any later step call returns null, and that is
        // reported as undecodable.
        val done = drive(first) ?: return AskSendResult.Unreachable(AskUnreachableReason.UNDECODABLE)
        // done.state may itself be null, in which case the next retry sends a fresh turn instead.
        retryState = done.state
        return finish(done, sentText = text)
    }

    /**
     * Send a chat event. No user turn is recorded and no retry state is kept.
     */
    suspend fun sendEvent(
        event: AskEvent,
        client: AskClientInfo,
        context: AskContextEnvelope? = null,
        diag: AskDiagSnapshot? = null,
    ): AskSendResult {
        // retryState is left untouched here, so a later message retry still re-runs the last
        // message's state.
        val first = step(
            null,
            turn(
                ctx = transcriptStore.ctx.first(),
                message = null,
                event = event,
                client = client,
                context = context,
                diag = diag,
            ),
        )
        val done = drive(first) ?: return AskSendResult.Unreachable(AskUnreachableReason.UNDECODABLE)
        return finish(done, sentText = null)
    }

    /**
     * Confirm an action token: send it and map the reply to an [AskConfirmResult].
     */
    suspend fun confirmAction(token: String): AskConfirmResult {
        val first = step(
            null,
            buildJsonObject {
                put("kind", "confirm")
                put("token", token)
            },
        )
        val done = drive(first) ?: return AskConfirmResult.Unreachable(AskUnreachableReason.UNDECODABLE)
        when (val outcome = done.step.outcome) {
            null -> return AskConfirmResult.Unreachable(AskUnreachableReason.UNDECODABLE)
            else -> {
                // A terminal outcome without a confirm section means no usable answer arrived; the
                // throttled flag picks between THROTTLED and TRANSPORT.
                val confirm = outcome.confirm
                    ?: return AskConfirmResult.Unreachable(
                        if (done.throttled) AskUnreachableReason.THROTTLED else AskUnreachableReason.TRANSPORT,
                    )
                // The server's outcome string matches an entry name case-insensitively, so a
                // lowercase form of an entry name maps to that entry; an unknown string is
                // reported as undecodable.
                val mapped = AskConfirmOutcome.entries.firstOrNull { it.name.equals(confirm.outcome, ignoreCase = true) }
                    ?: return AskConfirmResult.Unreachable(AskUnreachableReason.UNDECODABLE)
                // The block is optional and a decode failure only drops it, so the confirm result
                // is still Done.
                val block = outcome.block?.let {
                    try {
                        AskJson.decodeFromJsonElement(AskBlock.serializer(), it)
                    } catch (e: Throwable) {
                        null // never fabricate a block
                    }
                }
                return AskConfirmResult.Done(mapped, confirm.code, block, outcome.refreshEntitlement)
            }
        }
    }

    // ── internals ────────────────────────────────────────────────────────────────────────────────

    /** The terminal step of a drive, with the last reply body and whether a throttle was seen. */
    private class Done(
        val step: AskStepResult,
        val state: JsonElement?,
        val body: String?,
        val throttled: Boolean,
    )

    /** Run the machine to the next outcome, transporting every request it asks for. */
    private suspend fun drive(first: AskStepResult?): Done? {
        var current = first ?: return null
        var body: String? = null
        var throttled = false
        while (true) {
            // A step with no send is terminal; its own state is what a later retry re-runs.
            val send = current.send
                ?: return Done(current, current.state, body, throttled)
            // Worked example: notBefore 5000 and a clock reading of 4200 gives an 800 ms delay; a
            // deadline already passed gives no wait.
            val wait = send.notBefore - nowMs()
            if (wait > 0) delay(wait)
            val event = when (
                val outcome = controlPlaneClient.call(
                    method = "POST",
                    path = send.path,
                    body = send.body,
                    withDevice = true,
                    force = true,
                )
            ) {
                is ControlPlaneOutcome.Sent -> {
                    // Only the latest Sent body is kept, so finish parses the final answer's body;
                    // a later transport failure leaves the earlier body in place.
                    body = outcome.body
                    buildJsonObject {
                        put("kind", "answer")
                        put("status", outcome.status)
                        put("body", outcome.body)
                    }
                }

                // The machine sees a throttle exactly like a transport failure; only this flag,
                // which stays set for the rest of the drive, tells the two apart in the results.
                ControlPlaneOutcome.Throttled -> {
                    throttled = true
                    buildJsonObject {
                        put("kind", "transport")
                        put("code", ReasonCode.CP_UNREACHABLE.id)
                    }
                }

                is ControlPlaneOutcome.TransportFailed -> buildJsonObject {
                    put("kind", "transport")
                    put("code", ReasonCode.CP_UNREACHABLE.id)
                }
            }
            // Each reply event is applied to the previous step's state; a null step aborts the
            // whole drive.
            current = step(current.state, event) ?: return null
        }
    }

    /** Map a drive's terminal step to an [AskSendResult]. */
    private suspend fun finish(done: Done, sentText: String?): AskSendResult {
        val outcome = done.step.outcome ?: return AskSendResult.Unreachable(AskUnreachableReason.UNDECODABLE)
        return when (outcome.kind) {
            "unreachable" -> AskSendResult.Unreachable(
                if (done.throttled) AskUnreachableReason.THROTTLED else AskUnreachableReason.TRANSPORT,
            )

            "reply" -> {
                val bodyText = done.body
                    ?: return AskSendResult.Unreachable(AskUnreachableReason.UNDECODABLE)
                val parsed = runCatching {
                    AskJson.decodeFromString(AskTurnResponse.serializer(), bodyText)
                }.getOrNull()
                    ?: return AskSendResult.Unreachable(AskUnreachableReason.UNDECODABLE)
                // After a new-conversation reset, the sent text is recorded again so the new
                // conversation starts with it; events pass null and record nothing.
                if (outcome.newConversation) {
                    transcriptStore.startNewConversation()
                    if (sentText != null) transcriptStore.recordUserTurn(sentText)
                }
                // The completed turn is stored with the ctx from the parsed response and the raw
                // body text.
                transcriptStore.recordCompletedTurn(parsed.ctx, bodyText)
                AskSendResult.Success(parsed)
            }

            "blank" -> AskSendResult.Blank

            "too_long", "event_refused" -> AskSendResult.Denied("bad_request", null)

            else -> {
                // For example cp.rate_limited becomes rate_limited; a code without the prefix is
                // kept as is, and a null code gives a null slug.
                val slug = outcome.code?.removePrefix("cp.")
                AskSendResult.Denied(slug, outcome.reasonKey)
            }
        }
    }

    // Builds the turn event; each optional field is left out entirely when null instead of being
    // written as JSON null.
    private fun turn(
        ctx: String?,
        message: AskMessage?,
        event: AskEvent?,
        client: AskClientInfo,
        context: AskContextEnvelope?,
        diag: AskDiagSnapshot?,
    ): JsonObject = buildJsonObject {
        put("kind", "turn")
        ctx?.let { put("ctx", it) }
        message?.let { put("message", AskJson.encodeToJsonElement(AskMessage.serializer(), it)) }
        event?.let { put("event", AskJson.encodeToJsonElement(AskEvent.serializer(), it)) }
        put("client", AskJson.encodeToJsonElement(AskClientInfo.serializer(), client))
        diag?.let { put("diag", AskDiag.asJsonElement(it)) }
        context?.let { put("context", AskJson.encodeToJsonElement(AskContextEnvelope.serializer(), it)) }
    }

    // Every call takes a new clock reading and a new id, so each transition within one drive gets
    // its own id.
    private fun step(state: JsonElement?, event: JsonObject): AskStepResult? =
        AskStep.step(state, nowMs(), freshId(), event, door)

    companion object {
        private val RANDOM = SecureRandom()

        /** A fresh per-turn id: 8 random bytes as 16 lowercase hex characters. */
        fun newTurnId(): String {
            val bytes = ByteArray(8)
            RANDOM.nextBytes(bytes)
            // The %02x format turns each byte into two hex digits, with negative bytes read as
            // unsigned, so -1 becomes ff and 8 bytes always give 16 characters.
            return bytes.joinToString("") { "%02x".format(it) }
        }
    }
}

/*
 * Builds a JSON object from the caller's state, clock value, fresh id and event, passes its string
 * form to a door function, and decodes the reply into an AskStepResult. The reply's "do" field
 * picks the branch: "send" gives an AskSend, and "done" gives an AskOutcome. The state in each
 * result can be passed back as the state of the next step.
 */
package com.seldafen.app.assistant

import com.seldafen.tunnel.door.AppCall
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * The driver: encode the turn, call the door, decode the decision. Any failure along the way,
 * or a reply that doesn't decode, returns null.
 */
object AskStep {
    private val json = Json { ignoreUnknownKeys = true }

    /** Default door over AppCall.call; a different one can be passed to [step]. */
    val DOOR: (String) -> String? = { AppCall.call("app.ask_step", it) }

    fun step(
        state: JsonElement?,
        nowMs: Long,
        freshId: String,
        event: JsonObject,
        door: (String) -> String? = DOOR,
    ): AskStepResult? {
        return try {
            val input = buildJsonObject {
                // A null state is written as JSON null, so the "state" key is always present.
                put("state", state ?: JsonNull)
                put("now_ms", nowMs)
                put("fresh_id", freshId)
                put("event", event)
            }
            // A null from the door ends the step with null before any parsing.
            val raw = door(json.encodeToString(JsonObject.serializer(), input)) ?: return null
            // A reply that is not a JSON object fails this cast, and the catch below turns that
            // into null.
            val o = json.parseToJsonElement(raw) as JsonObject
            // A missing "state" key and an explicit JSON null both give a null state.
            val newState = o["state"]?.let { if (it is JsonNull) null else it }
            // For example, {"do":"send","path":"p","body":"b"} gives notBefore 0. A missing path
            // or body, or an unknown or absent "do", gives null.
            when ((o["do"] as? JsonPrimitive)?.contentOrNull) {
                "send" -> AskStepResult(
                    state = newState,
                    send = AskSend(
                        path = o.text("path") ?: return null,
                        body = o.text("body") ?: return null,
                        notBefore = (o["not_before"] as? JsonPrimitive)?.longOrNull ?: 0L,
                    ),
                    outcome = null,
                )
                "done" -> AskStepResult(newState, send = null, outcome = outcome(o["outcome"] as? JsonObject ?: return null))
                else -> null
            }
        } catch (e: Throwable) {
            // This also catches the error() calls in outcome.
            null
        }
    }

    /**
     * Only JSON strings count, so the number 5 yields null rather than "5".
     */
    private fun JsonObject.text(k: String): String? =
        (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.content

    /**
     * An absent value, or one that does not parse as a boolean, counts as false.
     */
    private fun JsonObject.flag(k: String): Boolean =
        (this[k] as? JsonPrimitive)?.booleanOrNull == true

    private fun outcome(o: JsonObject) = AskOutcome(
        kind = o.text("kind") ?: error("no kind"),
        code = o.text("code"),
        retry = o.flag("retry"),
        newConversation = o.flag("new_conversation"),
        reasonKey = o.text("reason_key"),
        confirm = (o["confirm_result"] as? JsonObject)?.let {
            // A confirm_result without a string outcome throws here, which fails the whole step.
            AskConfirmReport(it.text("outcome") ?: error("no outcome"), it.text("code"))
        },
        block = o["block"] as? JsonObject,
        refreshEntitlement = o.flag("refresh_entitlement"),
    )
}

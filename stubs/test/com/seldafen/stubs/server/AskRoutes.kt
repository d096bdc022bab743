// Stand-in for the control-plane server, which can't be had: the support assistant's turn. The
// model behind it is not rebuilt; the answer is plain text picked by the words of the message.
package com.seldafen.stubs.server

import com.seldafen.stubs.StubKeys
import com.seldafen.stubs.server.ControlPlaneStub.Auth
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class AskRoutes(private val stub: ControlPlaneStub) {
    private val state get() = stub.state

    fun install() = with(stub) {
        route("POST", TURN_PATH, Auth.DEVICE, ::turn)
        route("POST", CONFIRM_PATH, Auth.DEVICE, ::confirm)
    }

    /** `{"token"}` of a proposed action: these plain answers propose none, so no token is known. */
    private fun confirm(call: Call): Reply {
        call.json?.str("token") ?: return Reply.error(400, "bad_request", "token")
        return Reply.error(404, "bad_request", "token_unknown")
    }

    /**
     * `{"ctx"?, "message"?: {"text", "handoff_code"?}, "event"?, ...}`: one reply turn in the
     * conversation [ctx] names (a new one without it), within the day's and the conversation's turns.
     */
    private fun turn(call: Call): Reply {
        val device = call.device!!
        val body = call.json ?: return Reply.badRequest
        val text = (body.obj("message")?.str("text") ?: body.str("text"))?.trim()
        val event = body.obj("event")?.let { it.str("kind") ?: it.str("type") } ?: body.str("event")
        if (text == null && event == null) return Reply.error(400, "bad_request", "message")
        if (text != null && text.isEmpty()) return Reply.error(400, "bad_request", "blank")
        if (text != null && text.length > MAX_TEXT) return Reply.error(413, "payload_too_large")
        val conversation = body.str("ctx")?.let { state.conversations[it] }?.takeIf { it.deviceHash == device.hash }
            ?: Conversation("c" + StubKeys.hex(StubKeys.randomBytes(8)), device.hash).also { state.conversations[it.ctx] = it }
        val now = ControlPlaneStub.now()
        val today = state.conversations.values.filter { it.deviceHash == device.hash }.sumOf { c -> c.turnsAt.count { day(it) == day(now) } }
        if (today >= TURNS_PER_DAY) return Reply.error(429, "ask_limit_reached", "day")
        if (conversation.turnsAt.size >= TURNS_PER_CONVERSATION) return Reply.error(429, "ask_limit_reached", "conversation")
        conversation.turnsAt += now
        val md = answer(text, event, state.tierOf(device))
        return Reply.ok {
            put("v", 1)
            put("ctx", conversation.ctx)
            put("turn_id", StubKeys.hex(StubKeys.randomBytes(8)))
            put("mode", "canned")
            putJsonArray("blocks") { addJsonObject { put("type", "text"); put("md", md); put("fallback", md) } }
            putJsonObject("limits") {
                put("turns_left_today", TURNS_PER_DAY - today - 1)
                put("conversation_turns_left", TURNS_PER_CONVERSATION - conversation.turnsAt.size)
            }
            put("lang", "en")
        }
    }

    /** The reply for a message (by its words) or an event. */
    private fun answer(text: String?, event: String?, tier: String): String {
        if (text == null) return "Noted ($event). Ask me anything about the app when you are ready."
        val t = text.lowercase()
        return when {
            listOf("slow", "speed", "lag").any { it in t } ->
                "Speeds depend on the location. Try a location closer to you from **Locations**, then reconnect."
            listOf("connect", "disconnect", "vpn", "tunnel").any { it in t } ->
                "To connect, tap the ring on the home screen. If it keeps failing, open **Settings > Diagnostics** and run a check."
            listOf("account", "number", "sign in", "login", "log in").any { it in t } ->
                "Your account number is in **Account**. Keep it safe: it is the only way to sign in on another device."
            listOf("pay", "price", "plan", "upgrade", "premium", "subscription").any { it in t } ->
                "You are on the **$tier** plan. Plans and prices are under **Account > Plan**."
            listOf("device", "tv", "pair").any { it in t } ->
                "To add a device, open **Account > Devices** and use a pairing code."
            else -> "I read: \"${text.take(200)}\". I can help with connecting, speed, your account, plans and devices."
        }
    }

    companion object {
        const val TURN_PATH = "/v1/ask/turn"
        const val CONFIRM_PATH = "/v1/ask/confirm"
        const val MAX_TEXT = 4000
        const val TURNS_PER_DAY = 50
        const val TURNS_PER_CONVERSATION = 20
    }
}

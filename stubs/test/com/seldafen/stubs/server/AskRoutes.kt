// Stand-in for the control-plane server, which can't be had: the support assistant's turn and the
// confirm step. The model behind it is not rebuilt; the answer is picked by the words of the message
// and the state the app sends with it (its connection and settings, what it can do, diagnostics once
// shared): plain text, or a proposal of an action the app can do (a setting, connect or disconnect,
// a diagnostics share), or a billing re-check that the confirm step carries out here.
package com.seldafen.stubs.server

import com.seldafen.stubs.StubKeys
import com.seldafen.stubs.server.ControlPlaneStub.Auth
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class AskRoutes(private val stub: ControlPlaneStub) {
    private val state get() = stub.state

    fun install() = with(stub) {
        route("POST", TURN_PATH, Auth.DEVICE, ::turn)
        route("POST", CONFIRM_PATH, Auth.DEVICE, ::confirm)
    }

    /**
     * `{"token"}` of a proposal this device was given: carried out once, before it expires. The
     * billing re-check reads the account's payment state again: `executed` with a status block,
     * and the app is told to refresh its entitlement.
     */
    private fun confirm(call: Call): Reply {
        val device = call.device!!
        val token = call.json?.str("token") ?: return Reply.error(400, "bad_request", "token")
        val conversation = state.conversations.values.firstOrNull { it.deviceHash == device.hash && token in it.tokens }
            ?: return Reply.error(404, "bad_request", "token_unknown")
        val now = ControlPlaneStub.now()
        if (conversation.tokens.remove(token)!! <= now) return Reply.ok { put("outcome", "denied"); put("code", "token_expired") }
        val account = state.accountOf(device)
        val tier = state.tierOf(device)
        val entitled = account?.entitled(now) == true
        return Reply.ok {
            put("outcome", "executed")
            putJsonObject("block") {
                put("type", "status"); put("tier", tier); put("entitled", entitled); put("renewing", false)
                if (entitled) put("paid_until", account!!.paidUntil)
                put("fallback", "Your plan: $tier" + if (entitled) "" else ", no payment on file.")
            }
            put("refresh_entitlement", true)
        }
    }

    /**
     * `{"ctx"?, "message"?: {"text", "handoff_code"?}, "event"?, "client", "context"?, "diag"?}`:
     * one reply turn in the conversation [ctx] names (a new one without it), within the day's and
     * the conversation's turns.
     */
    private fun turn(call: Call): Reply {
        val device = call.device!!
        val body = call.json ?: return Reply.badRequest
        val text = (body.obj("message")?.str("text") ?: body.str("text"))?.trim()
        val event = body.obj("event")
        val kind = event?.let { it.str("kind") ?: it.str("type") } ?: body.str("event")
        if (text == null && kind == null) return Reply.error(400, "bad_request", "message")
        if (text != null && text.isEmpty()) return Reply.error(400, "bad_request", "blank")
        if (text != null && text.length > MAX_TEXT) return Reply.error(413, "payload_too_large")
        val conversation = body.str("ctx")?.let { state.conversations[it] }?.takeIf { it.deviceHash == device.hash }
            ?: Conversation("c" + StubKeys.hex(StubKeys.randomBytes(8)), device.hash).also { state.conversations[it.ctx] = it }
        val now = ControlPlaneStub.now()
        val today = state.conversations.values.filter { it.deviceHash == device.hash }.sumOf { c -> c.turnsAt.count { day(it) == day(now) } }
        if (today >= TURNS_PER_DAY) return Reply.error(429, "ask_limit_reached", "day")
        if (conversation.turnsAt.size >= TURNS_PER_CONVERSATION) return Reply.error(429, "ask_limit_reached", "conversation")
        conversation.turnsAt += now
        val reply = Turn(conversation, body, now)
        if (text != null) reply.answer(text, state.tierOf(device)) else reply.answerEvent(kind!!, event ?: JsonObject(emptyMap()))
        return Reply.ok {
            put("v", 1)
            put("ctx", conversation.ctx)
            put("turn_id", StubKeys.hex(StubKeys.randomBytes(8)))
            put("mode", "canned")
            put("blocks", JsonArray(reply.blocks))
            putJsonObject("actions") { reply.actions.forEach { (id, action) -> put(id, action) } }
            putJsonObject("limits") {
                put("turns_left_today", TURNS_PER_DAY - today - 1)
                put("conversation_turns_left", TURNS_PER_CONVERSATION - conversation.turnsAt.size)
            }
            put("lang", "en")
        }
    }

    /** One reply being made: its blocks and the actions they name, from what the app sent. */
    private class Turn(val conversation: Conversation, body: JsonObject, val now: Long) {
        val blocks = ArrayList<JsonObject>()
        val actions = LinkedHashMap<String, JsonObject>()
        private val client = body.obj("client")
        private val settings = body.obj("context")?.obj("settings")
        private val connected = body.obj("context")?.obj("conn")?.str("state") == "connected"
        private val diag = body.obj("diag")

        /** What the app says it can do: its action kinds and the settings it can set. */
        private fun can(kind: String) = kind in client?.strings("actions").orEmpty() || kind in client?.obj("caps")?.strings("actions").orEmpty()

        fun text(md: String) {
            blocks += block("text", md) { put("md", md) }
        }

        private fun block(type: String, fallback: String, fields: JsonObjectBuilder.() -> Unit) =
            buildJsonObject { put("type", type); fields(); put("fallback", fallback) }

        /** Names [action] under a new id of the conversation, kept for the result the app reports. */
        private fun propose(kind: String, params: JsonObject? = null): String {
            val id = "a" + (conversation.actions.size + 1)
            val action = buildJsonObject { put("kind", kind); params?.let { put("params", it) } }
            conversation.actions[id] = action
            actions[id] = action
            return id
        }

        private fun proposal(kind: String, params: JsonObject? = null, fallback: String) {
            val id = propose(kind, params)
            blocks += block("proposal", fallback) { put("action_id", id) }
        }

        /** The reply to a message, by its words. */
        fun answer(message: String, tier: String) {
            val t = message.lowercase()
            val words = t.split(Regex("[^a-z0-9]+")).filter { it.isNotEmpty() }.toSet()
            setting(t, words)?.let { (key, value) ->
                val name = key.replace('_', ' ')
                if (settings?.str(key) == value) {
                    text("Your **$name** setting is already **$value**.")
                } else {
                    text("I can change that for you.")
                    proposal("set_setting", buildJsonObject { put("key", key); put("value", value) }, "Set $name to $value")
                }
                return
            }
            when {
                listOf("billing", "charged", "paid", "restore", "receipt").any { it in words } && can("confirm") -> {
                    val token = StubKeys.hex(StubKeys.randomBytes(16))
                    val expires = now + CONFIRM_TTL_S
                    conversation.tokens[token] = expires
                    val id = propose("confirm", buildJsonObject { put("token", token) })
                    text("I can check your billing status again with the store and your account.")
                    blocks += block("confirm", "Check your billing status again?") {
                        put("action_id", id); put("summary_key", "ask.confirm.billing_resync"); put("destructive", false); put("expires_at", expires)
                    }
                }
                "disconnect" in words && connected && can("disconnect") -> {
                    text("You're connected. I can disconnect the VPN for you.")
                    proposal("disconnect", fallback = "Disconnect")
                }
                listOf("slow", "speed", "lag").any { it in words } ->
                    text("Speeds depend on the location. Try a location closer to you from **Locations**, then reconnect.")
                listOf("connect", "connection", "vpn", "tunnel", "working", "check").any { it in words } -> when {
                    diag != null -> diagnosis(diag)
                    !connected && can("connect") -> {
                        text("You're not connected right now. I can connect you to your selected location.")
                        proposal("connect", fallback = "Connect now?")
                    }
                    can("send_diag") -> {
                        val id = propose("send_diag")
                        blocks += block("diag_request", "Sharing diagnostics helps me find the problem.") {
                            put("why_key", "ask.diag.why.connect_trouble"); put("action_id", id)
                            put("scope", JsonArray(client?.obj("caps")?.strings("diag").orEmpty().map(::JsonPrimitive)))
                        }
                    }
                    else -> text("To connect, tap the ring on the home screen. If it keeps failing, open **Settings > Diagnostics** and run a check.")
                }
                listOf("account", "number", "login").any { it in words } || "sign in" in t || "log in" in t ->
                    text("Your account number is in **Account**. Keep it safe: it is the only way to sign in on another device.")
                listOf("pay", "price", "pricing", "plan", "plans", "upgrade", "premium", "subscription").any { it in words } ->
                    text("You are on the **$tier** plan. Plans and prices are under **Account > Plan**.")
                listOf("device", "devices", "tv", "pair").any { it in words } ->
                    text("To add a device, open **Account > Devices** and use a pairing code.")
                else -> text("I read: \"${message.take(200)}\". I can change your settings, connect or disconnect, check your connection, and help with your account, plans and devices.")
            }
        }

        /**
         * The setting [t] asks to change, as (key, value), when the app can set that value: the key
         * by its words, the value by the words (on/off, a DNS provider, always/never), else the other
         * one of two values.
         */
        private fun setting(t: String, words: Set<String>): Pair<String, String>? {
            val key = when {
                "kill switch" in t || "killswitch" in words -> "kill_switch"
                "lan" in words || "local network" in t -> "allow_lan"
                "dns" in words || "ads" in words || "trackers" in words -> "dns"
                "rotation" in words || "rotate" in words -> "rotation"
                "auto connect" in t || "auto-connect" in t || "autoconnect" in words || "on demand" in t -> "on_demand"
                else -> return null
            }
            val allowed = client?.obj("caps")?.obj("settings")?.strings(key).orEmpty()
            if (!can("set_setting") || allowed.isEmpty()) return null
            val on = words.any { it in ON_WORDS }
            val off = words.any { it in OFF_WORDS }
            val value = when (key) {
                "dns" -> allowed.filter { v -> v.split('_').all { it in words } }.maxByOrNull { it.length }
                    ?: "adguard".takeIf { "ads" in words || "trackers" in words }
                    ?: "automatic".takeIf { off || "default" in words }
                "on_demand" -> when {
                    "wifi" in words || "untrusted" in words -> "untrusted_wifi"
                    "never" in words || off -> "never"
                    "always" in words || on -> "always"
                    else -> null
                }
                else -> {
                    val (yes, no) = allowed.first { it != "off" } to "off"
                    when {
                        off -> no
                        on -> yes
                        else -> if (settings?.str(key) == yes) no else yes
                    }
                }
            }
            return value?.takeIf { it in allowed }?.let { key to it }
        }

        /** The reply to an event the app reports: an action's result, a confirmation, a declined share. */
        fun answerEvent(kind: String, event: JsonObject) {
            when (kind) {
                "action_result" -> {
                    val action = conversation.actions[event.str("action_id")]
                    val outcome = event.str("outcome")
                    when {
                        action == null -> text("Noted.")
                        action.str("kind") == "send_diag" && outcome == "applied" && diag != null -> diagnosis(diag)
                        outcome == "applied" || outcome == "started" -> text("Done: ${describe(action)}" + if (outcome == "started") ", started." else ".")
                        outcome == "cancelled" -> text("OK, I left it as it was.")
                        else -> text("That didn't go through" + (event.str("code")?.let { " ($it)" } ?: "") + ".")
                    }
                }
                "confirm_result" ->
                    text(if (event.str("outcome") == "executed") "Your billing status is up to date." else "That didn't go through.")
                "diag_declined" -> text("OK, nothing was shared. Ask me again whenever you like.")
                else -> text("Noted ($kind). Ask me anything about the app when you are ready.")
            }
        }

        private fun describe(action: JsonObject): String = when (action.str("kind")) {
            "set_setting" -> action.obj("params")?.let { "${it.str("key")?.replace('_', ' ')} is set to ${it.str("value")}" } ?: "the setting is changed"
            "connect" -> "connecting to your selected location"
            "disconnect" -> "the VPN is disconnected"
            "send_diag" -> "diagnostics shared"
            else -> action.str("kind").orEmpty()
        }

        /** The diagnosis of a shared snapshot: its first verdict, else connected or not; its checks; connect when down. */
        private fun diagnosis(diag: JsonObject) {
            val verdict = (diag["verdicts"] as? JsonArray)?.firstOrNull() as? JsonObject
            val up = diag.str("connection_state") == "connected"
            val system = diag.obj("system")
            val state = verdict?.str("state") ?: if (up) "working" else "idle"
            val ids = if (!up && can("connect")) listOf(propose("connect")) else emptyList()
            text("Here is what the diagnostics show.")
            blocks += block("diagnosis", "Diagnosis: ${state.replace('_', ' ')}") {
                put("state", state)
                put("layer", verdict?.str("layer") ?: "unknown")
                put("confidence", verdict?.str("confidence") ?: "low")
                put("possible", verdict?.str("confidence") != "high")
                putJsonArray("checks") {
                    addJsonObject { put("key", "internet"); put("result", if (system?.str("network") == "none") "fail" else "ok") }
                    addJsonObject { put("key", "vpn_permission"); put("result", if (system?.str("vpn_permission") == "granted") "ok" else "fail") }
                    addJsonObject { put("key", "handshake"); put("result", if (up) "ok" else "skip") }
                }
                put("action_ids", JsonArray(ids.map(::JsonPrimitive)))
            }
        }
    }

    companion object {
        const val TURN_PATH = "/v1/ask/turn"
        const val CONFIRM_PATH = "/v1/ask/confirm"
        const val MAX_TEXT = 4000
        const val TURNS_PER_DAY = 50
        const val TURNS_PER_CONVERSATION = 20
        /** How long a proposal the server carries out may be confirmed. */
        const val CONFIRM_TTL_S = 600L
        private val ON_WORDS = setOf("on", "enable", "activate", "start")
        private val OFF_WORDS = setOf("off", "disable", "deactivate", "stop")
    }
}

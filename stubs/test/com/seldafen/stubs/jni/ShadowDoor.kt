// Stand-in for the native library libfvpn_jni (which can't be had): the Door object. It keeps door
// handles, runs a plain session machine behind handle/poll, and answers Door.call from DoorCalls.
package com.seldafen.stubs.jni

import com.seldafen.jni.Door
import com.seldafen.jni.DoorReady
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Robolectric shadow for Door that keeps each door's State in a shared map under handles from an
 * incrementing counter, with -3 answering an unknown handle and -8 an unreadable input. The handle
 * method parses JSON, passes session messages into a SessionMachine, whose emitted JSON is queued
 * on that door under its lock. The ready callback fires outside the lock when output is waiting.
 * Each poll copies one queued message into the caller's buffer. A buffer that is too small gets
 * the negative byte size, and the message stays queued for a retry. The SessionMachine tags every
 * asked effect with an id and the attempt number, drops answers from older attempts, and emits a
 * numbered snapshot on each change of state.
 */
@Implements(Door::class)
class ShadowDoor {

    /** One door: its output queue, its ready callback, the attached tunnel and the session machine. */
    class State(val config: JsonObject) {
        val out = ArrayDeque<String>()
        @Volatile var ready: DoorReady? = null
        @Volatile var tunnel: Long = 0L
        val session = SessionMachine { effect -> out.addLast(effect.toString()) }
    }

    @Implementation
    fun new_(configJson: String): Long {
        val config = obj(configJson) ?: return 0L
        return nextHandle.incrementAndGet().also { doors[it] = State(config) }
    }

    @Implementation
    fun free(h: Long) {
        doors.remove(h)
    }

    @Implementation
    fun attach(h: Long, tunnel: Long): Int {
        val d = doors[h] ?: return -3
        d.tunnel = tunnel
        return 0
    }

    /** 0 when taken in: session inputs drive the machine; tunnel and mesh inputs are kept as read. */
    @Implementation
    fun handle(h: Long, inputJson: String): Int {
        val d = doors[h] ?: return -3
        val input = obj(inputJson) ?: return -8
        val ready = synchronized(d) {
            when (input.str("s")) {
                "session" -> d.session.input(input)
                "tunnel", "mesh" -> Unit
                else -> return -8
            }
            d.ready.takeIf { d.out.isNotEmpty() }
        }
        ready?.onReady()
        return 0
    }

    @Implementation
    fun poll(h: Long, buf: ByteArray): Int {
        val d = doors[h] ?: return -3
        synchronized(d) {
            val next = d.out.firstOrNull() ?: return 0
            val bytes = next.toByteArray()
            if (bytes.size > buf.size) return -bytes.size
            d.out.removeFirst()
            bytes.copyInto(buf)
            return bytes.size
        }
    }

    /** The machine keeps no timers of its own: no wake. */
    @Implementation
    fun nextWake(h: Long): Long = -1L

    @Implementation
    fun setReady(h: Long, cb: DoorReady?): Int {
        val d = doors[h] ?: return -3
        d.ready = cb
        return 0
    }

    /** A decision call from [DoorCalls]; an unknown name or an unreadable input answers -8. */
    @Implementation
    fun call(name: String, json: String, buf: ByteArray): Int {
        val answer = runCatching { DoorCalls.answer(name, json) }.getOrNull() ?: return -8
        val bytes = answer.toByteArray()
        if (bytes.size > buf.size) return -bytes.size
        bytes.copyInto(buf)
        return bytes.size
    }

    companion object {
        private val nextHandle = AtomicLong(0)
        val doors = ConcurrentHashMap<Long, State>()

        private val json = Json { ignoreUnknownKeys = true }

        fun obj(text: String): JsonObject? = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull()

        fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull
        fun JsonObject.bool(key: String): Boolean = (this[key] as? JsonPrimitive)?.booleanOrNull ?: false
        fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject
    }
}

/**
 * The session reducer: start -> connect -> apply_tun -> start_device -> connected; stop -> teardown
 * -> idle (or, when a start came meanwhile, its new attempt). Each effect that asks for an answer
 * carries an id; the answer verb names it. Every message it emits carries `"s":"session"`.
 */
class SessionMachine(private val emit: (JsonObject) -> Unit) {
    private var seq = 0L
    private var state: JsonElement = JsonPrimitive("idle")
    private var code: String? = null
    private var catalog: JsonObject? = null
    private var catalogCode: String? = null
    private var tier = "free"
    private var settings: JsonObject = JsonObject(emptyMap())
    private var location: String? = null
    private var installed: String? = null
    private var everUp = false
    private var stoppedBy: JsonElement? = null
    private var stopping: JsonElement? = null
    private var restart: Pair<String, String>? = null
    private var budgetLow = false
    private var attempt = 0
    private var nextId = 1
    private val asks = HashMap<Int, Pair<String, Int>>()

    private val word: String? get() = (state as? JsonPrimitive)?.contentOrNull
    private val active: Boolean get() = word != null && word != "idle"

    fun input(v: JsonObject) {
        with(ShadowDoor) {
            when (v.str("k")) {
                "catalog" -> {
                    catalog = v.str("doc")?.let { ShadowDoor.obj(it) }
                    catalogCode = v.str("code")
                }
                "me" -> tier = v.str("tier") ?: "free"
                "start" -> {
                    v.obj("settings")?.let { settings = it }
                    val choice = v.str("choice") ?: "smart"
                    val cause = if (v.str("intent") == "user") "user" else "headless"
                    // A start while stopping (a restart) begins once the teardown is done.
                    if (!active) begin(choice, cause) else if (word == "stopping") restart = choice to cause
                }
                // New settings are kept for the next plan; another location, or the same choice
                // sent again with the settings held (a reconnect), re-plans a connected session;
                // a choice sent again (a connect that saw the session up) to one that is stopping or
                // stopped begins once the teardown is done.
                "set_choice" -> {
                    val given = v.obj("settings")
                    val fresh = given != null && given != settings
                    given?.let { settings = it }
                    val choice = v.str("choice") ?: return
                    if (word == "connected" && (resolve(choice) != installed || !fresh)) begin(choice, "user")
                    else if (!fresh) if (!active) begin(choice, "user") else if (word == "stopping") restart = choice to "user"
                }
                "stop" -> stop(v["by"] ?: JsonPrimitive("user"))
                "answer" -> answer(v["id"].int() ?: return, v["answer"] ?: return)
                "recheck" -> {
                    snap()
                    if (word == "connected") fx(JsonPrimitive("probe"))
                }
                "path_changed" -> if (word == "connected") ask("set_device") { put("change", "roam") }
                "push" -> when (val ev = v["ev"]) {
                    is JsonObject -> ev.str("revoked")?.let { revoked ->
                        attempt++
                        state = buildJsonObject { put("revoked", revoked) }
                        code = revoked
                        ask("teardown") { put("keep_block", false) }
                        snap()
                    }
                    else -> if ((ev as? JsonPrimitive)?.contentOrNull == "budget_low") {
                        budgetLow = true
                        snap()
                    }
                }
                // tick, underlay, suspend, wake, capture: taken in; nothing follows from them here.
                else -> Unit
            }
        }
    }

    /** A new attempt at [choice]; "smart" takes the first catalog location the tier may use. */
    private fun begin(choice: String, cause: String) {
        val loc = resolve(choice) ?: return refuse(catalogCode ?: "cp.catalog_unsigned")
        location = loc
        stoppedBy = null
        stopping = null
        code = null
        attempt++
        state = JsonPrimitive("preparing")
        snap()
        ask("connect") {
            put("attempt", attempt)
            putJsonObject("ask") {
                put("location", loc)
                put("cause", cause)
                put("hops", ShadowDoor.run { settings.str("hops") } ?: "automatic")
            }
        }
    }

    private fun resolve(choice: String): String? {
        if (choice != "smart") return choice
        val rows = catalog?.get("locations") as? JsonArray ?: return null
        return rows.mapNotNull { it as? JsonObject }.firstOrNull { row ->
            with(ShadowDoor) {
                tierRank(row.str("min_tier")) <= tierRank(tier) && row.str("status") != "down" && !row.bool("unreachable")
            }
        }?.let { ShadowDoor.run { it.str("id") } }
    }

    private fun refuse(reason: String) {
        state = buildJsonObject { put("failed", reason) }
        code = reason
        snap()
        emit(msg("start_refused") { put("code", reason) })
    }

    private fun stop(by: JsonElement) {
        attempt++
        restart = null
        if (word == "idle") {
            stoppedBy = by
            snap()
            return
        }
        stopping = by
        state = JsonPrimitive("stopping")
        snap()
        val keepBlock = (by as? JsonPrimitive)?.contentOrNull == "os" && ShadowDoor.run { settings.bool("kill_switch") }
        ask("teardown") { put("keep_block", keepBlock) }
    }

    private fun answer(id: Int, a: JsonElement) {
        val (effect, of) = asks.remove(id) ?: return
        val done = (a as? JsonPrimitive)?.contentOrNull.let { it == "done" || it == "plain" }
        if (effect == "teardown") {
            installed = null
            stopping?.let { by ->
                stopping = null
                restart?.let { (choice, cause) -> restart = null; return begin(choice, cause) }
                stoppedBy = by
                state = JsonPrimitive("idle")
                code = null
                snap()
            }
            return
        }
        // An answer for an attempt that a stop or a newer start left behind changes nothing.
        if (of != attempt) return
        when (effect) {
            "connect" -> {
                val failure = failureOf(a)
                if (failure != null || (a as? JsonObject)?.get("connected") == null) {
                    return refuse(failure ?: "cp.bad_request")
                }
                state = JsonPrimitive("handshaking")
                snap()
                ask("apply_tun") { put("attempt", of) }
            }
            "apply_tun" -> if ((a as? JsonPrimitive)?.contentOrNull == "done") {
                ask("start_device") { put("attempt", of); put("doc", "race") }
            } else fail(failureOf(a) ?: "ne.settings_rejected")
            "start_device" -> if (done) {
                installed = location
                everUp = true
                state = JsonPrimitive("connected")
                snap()
            } else fail(failureOf(a) ?: "ne.settings_rejected")
        }
    }

    /** A failure after the connect was answered: the device comes down and the state says why. */
    private fun fail(reason: String) {
        attempt++
        state = buildJsonObject { put("failed", reason) }
        code = reason
        ask("teardown") { put("keep_block", false) }
        snap()
    }

    private fun failureOf(a: JsonElement): String? = (a as? JsonObject)?.let { o ->
        with(ShadowDoor) {
            o.str("failed") ?: o.str("swapped_broken") ?: o.obj("refused")?.str("code")
        }
    }

    private fun ask(kind: String, body: JsonObjectBuilder.() -> Unit) {
        val id = nextId++
        asks[id] = kind to attempt
        fx(buildJsonObject { putJsonObject(kind) { put("id", id); body() } })
    }

    private fun fx(effect: JsonElement) = emit(msg("fx") { put("fx", effect) })

    private fun msg(k: String, body: JsonObjectBuilder.() -> Unit) = buildJsonObject {
        put("s", "session")
        put("k", k)
        body()
    }

    /** The snapshot, with the screen the app shows for it. */
    private fun snap() {
        seq++
        val w = word
        val headline = when (w) {
            "connected" -> "protected"
            "idle", "stopping" -> null
            null -> "needs_you"
            else -> "connecting"
        }
        emit(msg("snap") {
            putJsonObject("snap") {
                put("seq", seq)
                put("state", state)
                put("headline", headline ?: w ?: "")
                code?.let { put("code", it) }
                put("ever_up", everUp)
                put("protected", w == "connected")
                put("carrying", w == "connected")
                put("budget_low", budgetLow)
                stoppedBy?.let { put("stopped_by", it) }
                installed?.let { put("installed", it); put("place", it) }
            }
            headline?.let { h ->
                putJsonObject("screen") {
                    put("headline", h)
                    put("caption", if (h == "connecting") "reaching" else "none")
                    putJsonObject("proof") {
                        put("phase", when (h) { "protected" -> "proven"; "connecting" -> "proving"; else -> "failed" })
                    }
                }
            }
        })
    }

    private fun JsonElement?.int(): Int? = (this as? JsonPrimitive)?.intOrNull

    companion object {
        fun tierRank(t: String?): Int = when (t) { "premium" -> 2; "pro" -> 1; "free" -> 0; else -> 3 }
    }
}

// Stand-in for the native library libfvpn_jni (which can't be had): the Mesh engine. It is the
// client of the sync socket: it says hello with this device's credential, sends the inputs that
// change the mesh as frames and shows the mesh as the server's state frames tell it (members,
// invites and grants live on the server, so devices meet there); the exit choice and the failover
// order stay on this device, and the exit choice sets the interface's mode (exit or location).
// Through the attached tunnel the engine keeps the chosen exit's peer alive: the exit answers while
// the server shows it online with its exit on.
package com.seldafen.stubs.jni

import com.seldafen.jni.Mesh
import com.seldafen.jni.MeshReady
import com.seldafen.stubs.StubKeys
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Mesh::class)
class ShadowMesh {

    class Engine(config: JsonObject) {
        val out = ArrayDeque<String>()
        @Volatile var ready: MeshReady? = null
        @Volatile var tunnel = 0L
        val addr4: String
        var credential: String = (config["credential"] as? JsonPrimitive)?.contentOrNull.orEmpty()
        /** Set by the server's welcome; frames wait in [held] until then. */
        var welcomed = false
        val held = ArrayList<JsonObject>()
        /** The mesh as the server's last state frame tells it. */
        var mesh: JsonObject? = null
        var order: List<String> = emptyList()
        var activeExit: String? = null

        init {
            // The mesh address comes from the hash of the note key, as the server's does.
            val notePk = (config["note_pk"] as? JsonPrimitive)?.contentOrNull.orEmpty()
            val id = StubKeys.sha256(runCatching { java.util.Base64.getDecoder().decode(notePk) }.getOrDefault(notePk.toByteArray()))
            addr4 = "100.80.${id[0].toInt() and 0xff}.${(id[1].toInt() and 0xff).coerceIn(1, 254)}"
        }
    }

    @Implementation
    fun new_(configJson: String, nowMs: Long): Long {
        val config = ShadowDoor.obj(configJson) ?: return 0L
        val e = Engine(config)
        e.out += settings(e)
        e.out += """{"k":"sync_dial"}"""
        return nextHandle.incrementAndGet().also { engines[it] = e }
    }

    @Implementation
    fun setReady(h: Long, cb: MeshReady?): Int {
        val e = engines[h] ?: return -3
        e.ready = cb
        return 0
    }

    /** 0 (lent) while a tunnel is attached to carry the meeting. */
    @Implementation
    fun lendMeet(h: Long): Int = if ((engines[h]?.tunnel ?: 0L) != 0L) 0 else -1

    @Implementation
    fun free(h: Long) {
        engines.remove(h)
    }

    @Implementation
    fun attach(h: Long, tunnel: Long): Int {
        val e = engines[h] ?: return -3
        e.tunnel = tunnel
        return 0
    }

    /** A wake each second while a tunnel is attached and an exit is chosen (its keepalive); none otherwise. */
    @Implementation
    fun nextWake(h: Long): Long =
        engines[h]?.takeIf { it.tunnel != 0L && it.activeExit != null }?.let { System.currentTimeMillis() + 1000 } ?: -1L

    @Implementation
    fun handle(h: Long, inputJson: String, nowMs: Long): Int {
        val e = engines[h] ?: return -3
        val v = ShadowDoor.obj(inputJson) ?: return -8
        val ready = synchronized(e) {
            val rc = input(e, v, nowMs / 1000)
            if (rc != 0) return rc
            e.ready.takeIf { e.out.isNotEmpty() }
        }
        ready?.onReady()
        return 0
    }

    @Implementation
    fun poll(h: Long, buf: ByteArray): Int {
        val e = engines[h] ?: return -3
        synchronized(e) {
            val next = e.out.firstOrNull()?.toByteArray() ?: return 0
            if (next.size > buf.size) return -next.size
            e.out.removeFirst()
            next.copyInto(buf)
            return next.size
        }
    }

    // Meetings are not carried here; nothing calls these.
    @Implementation
    fun meetOpen(h: Long, conn: Int, nowMs: Long): Int = -8

    @Implementation
    fun meetRecv(h: Long, conn: Int, msg: ByteArray, nowMs: Long): Int = -8

    @Implementation
    fun meetPoll(h: Long, buf: ByteArray): Int = 0

    @Implementation
    fun meetClose(h: Long, conn: Int, nowMs: Long): Int = -8

    @Implementation
    fun exitStep(inputJson: String, out: ByteArray): Int = -8

    private fun input(e: Engine, v: JsonObject, now: Long): Int {
        fun s(k: String) = (v[k] as? JsonPrimitive)?.contentOrNull
        fun frame(t: String, vararg keys: String) = send(e, buildJsonObject {
            put("t", t); keys.forEach { k -> v[k]?.let { put(k, it) } }
        })
        when (s("k")) {
            "socket_opened" -> e.out += socketSend(buildJsonObject {
                put("t", "hello"); put("credential", e.credential); put("kind", "phone")
            })
            "socket_frame" -> return frameIn(e, v["frame"] as? JsonObject ?: return -8)
            "socket_closed" -> e.welcomed = false
            "credential" -> e.credential = s("credential") ?: return -8
            "set_self" -> {
                if ((v["leave"] as? JsonPrimitive)?.booleanOrNull == true) {
                    frame("leave")
                    e.out += """{"k":"sync_close"}"""
                    e.out += """{"k":"removed"}"""
                    e.mesh = null
                    return 0
                }
                frame("set_self", "name", "public_name", "exit_on")
            }
            "approve_member" -> frame("approve", "member")
            "refuse_member" -> frame("refuse", "member")
            "invite_create" -> frame("invite_create", "re", "exit_member", "scope", "label", "max_devices", "days")
            "invite_cancel", "grant_revoke", "grant_leave", "grant_approve" -> frame(s("k")!!, "grant_id")
            "stop_sharing" -> frame("stop_sharing", "exit_member")
            "invite_accept" -> {
                val redeem = v["redeem"] as? JsonObject ?: return -8
                if (redeem["code"] == null && redeem["secret"] == null) return -8
                send(e, buildJsonObject { put("t", "invite_accept"); v["re"]?.let { put("re", it) }; redeem.forEach { (k, x) -> put(k, x) } })
            }
            "order" -> {
                e.order = (v["order"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: return -8
                e.out += ui(e)
            }
            "select_own" -> {
                e.activeExit = s("member")?.takeIf { m -> rows(e, "members").any { it.text("member_id") == m } } ?: return -8
                e.out += settings(e)
                e.out += ui(e)
            }
            "select_shared" -> {
                e.activeExit = rows(e, "grants_in").firstOrNull { it.text("grant_id") == s("grant_id") }?.text("exit_member") ?: return -8
                e.out += settings(e)
                e.out += ui(e)
            }
            "use_fleet" -> {
                e.activeExit = null
                e.out += settings(e)
                e.out += ui(e)
            }
            "mesh_off" -> e.out += """{"k":"sync_close"}"""
            "report_header" -> e.out += buildJsonObject {
                put("k", "report_header"); put("generated_at", now)
                putJsonObject("mesh") {
                    put("members", rows(e, "members").size)
                    rows(e, "members").firstOrNull { (it["is_self"] as? JsonPrimitive)?.booleanOrNull == true }?.let { put("self", it.text("member_id")) }
                }
            }.toString()
            "tick" -> keepalive(e, now)
            // Fleet, resolver and meeting inputs are taken in; nothing follows here.
            else -> return 0
        }
        return 0
    }

    /** A frame from the server: the welcome lets the held frames go, a state is shown, a reply answers its request. */
    private fun frameIn(e: Engine, f: JsonObject): Int {
        when (f.text("t")) {
            "welcome" -> {
                e.welcomed = true
                e.held.forEach { e.out += socketSend(it) }
                e.held.clear()
            }
            "state" -> {
                e.mesh = f
                e.out += ui(e)
            }
            "invite", "ok" -> e.out += buildJsonObject { put("k", "answer"); put("frame", f) }.toString()
            // The server's refusal as the app's reason code.
            "error" -> e.out += buildJsonObject {
                put("k", "answer")
                put("frame", JsonObject(f + ("code" to JsonPrimitive(f.text("code").let { if ('.' in it) it else "cp.$it" }))))
            }.toString()
        }
        return 0
    }

    /** Sends [frame] once the server has welcomed this device; until then it is held. */
    private fun send(e: Engine, frame: JsonObject) {
        if (e.welcomed) e.out += socketSend(frame) else e.held += frame
    }

    /**
     * The chosen exit's peer (a mesh peer with the default route) stands in the attached tunnel in
     * place of any other mesh peer and sends a keepalive; the exit answers it while the server shows
     * it online with its exit on, with a fresh handshake every two minutes.
     */
    private fun keepalive(e: Engine, now: Long) {
        val exit = e.activeExit ?: return
        val t = ShadowFvpn.tunnels[e.tunnel] ?: return
        val answers = rows(e, "members").any { m ->
            m.text("member_id") == exit && listOf("online", "exit_on").all { (m[it] as? JsonPrimitive)?.booleanOrNull == true }
        }
        synchronized(t) {
            t.peers.removeAll { ("identity" to "mesh") in it && it.first().second != exit }
            if (t.peers.none { it.first().second == exit }) t.peers += listOf("public_key" to exit, "identity" to "mesh", "allowed_ip" to "0.0.0.0/0")
            val c = t.counters.getOrPut(exit) { LongArray(3) }
            c[1] += KEEPALIVE_BYTES
            if (answers) {
                c[0] += KEEPALIVE_BYTES
                if (now - c[2] >= 120) c[2] = now
            }
        }
    }

    private fun socketSend(frame: JsonObject) = buildJsonObject { put("k", "socket_send"); put("frame", frame) }.toString()

    private fun rows(e: Engine, key: String): List<JsonObject> = (e.mesh?.get(key) as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }

    /** The interface's settings: through the chosen exit (mode exit) or beside the location (mode location). */
    private fun settings(e: Engine): String = buildJsonObject {
        put("k", "settings"); put("mode", if (e.activeExit != null) "exit" else "location"); put("mesh_addr4", e.addr4)
        putJsonObject("dns") { putJsonArray("servers") {}; putJsonArray("search_domains") {} }
    }.toString()

    private fun ui(e: Engine): String = buildJsonObject {
        put("k", "ui")
        putJsonObject("snapshot") {
            listOf("members", "pending", "grants_out", "grants_in", "invites_out").forEach { put(it, JsonArray(rows(e, it))) }
            put("order", buildJsonArray { e.order.forEach { add(JsonPrimitive(it)) } })
            e.activeExit?.let { put("active_exit", it) }
            put("mode", if (e.activeExit != null) "exit" else "location")
        }
    }.toString()

    private fun JsonObject.text(k: String): String = (this[k] as? JsonPrimitive)?.contentOrNull.orEmpty()

    companion object {
        private val nextHandle = AtomicLong(0)
        private const val KEEPALIVE_BYTES = 32L
        val engines = ConcurrentHashMap<Long, Engine>()
    }
}

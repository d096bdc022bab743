// Stand-in for the native library libfvpn_jni (which can't be had): the Mesh engine. It keeps this
// device, the members, invites and grants that the inputs make, and answers each change with a
// `ui` snapshot; no sync server state beyond what the inputs carry.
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
import kotlinx.serialization.json.intOrNull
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
        val selfId: String
        val addr4: String
        val members = LinkedHashMap<String, JsonObject>()
        val pending = LinkedHashMap<String, JsonObject>()
        val invites = LinkedHashMap<String, JsonObject>()
        val grantsOut = LinkedHashMap<String, JsonObject>()
        val grantsIn = LinkedHashMap<String, JsonObject>()
        var order: List<String> = emptyList()
        var activeExit: String? = null

        init {
            // This device is named by its note key, and its mesh address comes from the same hash.
            val notePk = (config["note_pk"] as? JsonPrimitive)?.contentOrNull.orEmpty()
            val id = StubKeys.sha256(runCatching { java.util.Base64.getDecoder().decode(notePk) }.getOrDefault(notePk.toByteArray()))
            selfId = StubKeys.hex(id).take(16)
            addr4 = "100.80.${id[0].toInt() and 0xff}.${(id[1].toInt() and 0xff).coerceIn(1, 254)}"
            members[selfId] = buildJsonObject {
                put("member_id", selfId); put("name", "This device"); put("kind", "phone")
                put("online", true); put("mesh_addr", addr4); put("is_self", true)
            }
        }
    }

    @Implementation
    fun new_(configJson: String, nowMs: Long): Long {
        val config = ShadowDoor.obj(configJson) ?: return 0L
        val e = Engine(config)
        e.out += buildJsonObject {
            put("k", "settings"); put("mode", "location"); put("mesh_addr4", e.addr4)
            putJsonObject("dns") { putJsonArray("servers") {}; putJsonArray("search_domains") {} }
        }.toString()
        e.out += """{"k":"sync_dial"}"""
        e.out += ui(e)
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

    @Implementation
    fun nextWake(h: Long): Long = -1L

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
        fun sk(k: String) = s(k).orEmpty()
        fun b(k: String) = (v[k] as? JsonPrimitive)?.booleanOrNull
        fun answer(frame: JsonObject) { e.out += buildJsonObject { put("k", "answer"); put("frame", frame) }.toString() }
        val re = (v["re"] as? JsonPrimitive)?.intOrNull
        when (s("k")) {
            "set_self" -> {
                if (b("leave") == true) {
                    e.members.clear(); e.pending.clear(); e.invites.clear(); e.grantsOut.clear(); e.grantsIn.clear()
                    e.out += """{"k":"sync_close"}"""
                    e.out += """{"k":"removed"}"""
                    return 0
                }
                e.members[e.selfId] = JsonObject(e.members.getValue(e.selfId) + listOfNotNull(
                    s("name")?.let { "name" to JsonPrimitive(it) },
                    b("public_name")?.let { "public_name" to JsonPrimitive(it) },
                    b("exit_on")?.let { "exit_on" to JsonPrimitive(it) },
                ))
            }
            "approve_member" -> e.pending.remove(sk("member"))?.let { e.members[it.text("member_id")] = it } ?: return -8
            "refuse_member" -> e.pending.remove(sk("member")) ?: return -8
            "order" -> e.order = (v["order"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: return -8
            "invite_create" -> {
                val exit = s("exit_member") ?: return -8
                val grant = "g" + StubKeys.hex(StubKeys.randomBytes(6))
                val code = StubKeys.hex(StubKeys.randomBytes(4)).uppercase()
                val secret = StubKeys.hex(StubKeys.randomBytes(16))
                val expires = now + 86400L * ((v["days"] as? JsonPrimitive)?.intOrNull ?: 365)
                e.invites[grant] = buildJsonObject {
                    put("grant_id", grant); put("exit_member", exit); put("scope", s("scope") ?: "exit")
                    s("label")?.let { put("label", it) }
                    put("max_devices", (v["max_devices"] as? JsonPrimitive)?.intOrNull ?: 1)
                    put("created_at", now); put("expires_at", expires)
                    put("code", code); put("secret", secret)
                }
                answer(buildJsonObject {
                    put("t", "invite"); put("grant_id", grant); put("secret", secret); put("code", code)
                    put("secret_exp", expires); put("code_exp", minOf(expires, now + 86400)); re?.let { put("re", it) }
                })
            }
            "invite_cancel" -> e.invites.remove(sk("grant_id")) ?: return -8
            "invite_accept" -> {
                val redeem = v["redeem"] as? JsonObject ?: return -8
                val code = (redeem["code"] as? JsonPrimitive)?.contentOrNull
                val secret = (redeem["secret"] as? JsonPrimitive)?.contentOrNull
                // Only an invite this engine made can be redeemed here: there is no sync server.
                val invite = e.invites.values.firstOrNull {
                    (code != null && it.text("code") == code) || (secret != null && it.text("secret") == secret)
                } ?: return -8
                val grant = invite.text("grant_id")
                e.grantsIn[grant] = buildJsonObject {
                    put("grant_id", grant); put("exit_member", invite.text("exit_member"))
                    put("scope", invite.text("scope")); put("state", "active"); put("created_at", now)
                }
                answer(buildJsonObject { put("t", "ok"); put("grant_id", grant); re?.let { put("re", it) } })
            }
            "grant_revoke" -> e.grantsOut.remove(sk("grant_id")) ?: return -8
            "grant_leave" -> e.grantsIn.remove(sk("grant_id")) ?: return -8
            "grant_approve" -> {
                val g = e.grantsOut[sk("grant_id")] ?: return -8
                e.grantsOut[g.text("grant_id")] = JsonObject(g + ("state" to JsonPrimitive("active")))
            }
            "stop_sharing" -> {
                val exit = s("exit_member") ?: return -8
                e.grantsOut.values.removeAll { it.text("exit_member") == exit }
                e.invites.values.removeAll { it.text("exit_member") == exit }
            }
            "select_own" -> e.activeExit = s("member")?.takeIf { it in e.members } ?: return -8
            "select_shared" -> e.activeExit = e.grantsIn[sk("grant_id")]?.text("exit_member") ?: return -8
            "use_fleet" -> e.activeExit = null
            "mesh_off" -> e.out += """{"k":"sync_close"}"""
            "report_header" -> {
                e.out += buildJsonObject {
                    put("k", "report_header"); put("generated_at", now)
                    putJsonObject("mesh") { put("members", e.members.size); put("self", e.selfId) }
                }.toString()
                return 0
            }
            // Socket, fleet, resolver, meeting and tick inputs are taken in; nothing follows here.
            else -> return 0
        }
        e.out += ui(e)
        return 0
    }

    private fun ui(e: Engine): String = buildJsonObject {
        put("k", "ui")
        putJsonObject("snapshot") {
            put("members", JsonArray(e.members.values.toList()))
            put("pending", JsonArray(e.pending.values.toList()))
            put("grants_out", JsonArray(e.grantsOut.values.toList()))
            put("grants_in", JsonArray(e.grantsIn.values.toList()))
            put("invites_out", JsonArray(e.invites.values.map { JsonObject(it - "code" - "secret") }))
            put("order", buildJsonArray { e.order.forEach { add(JsonPrimitive(it)) } })
            e.activeExit?.let { put("active_exit", it) }
            put("mode", if (e.activeExit != null) "exit" else "location")
        }
    }.toString()

    private fun JsonObject.text(k: String): String = (this[k] as? JsonPrimitive)?.contentOrNull.orEmpty()

    companion object {
        private val nextHandle = AtomicLong(0)
        val engines = ConcurrentHashMap<Long, Engine>()
    }
}

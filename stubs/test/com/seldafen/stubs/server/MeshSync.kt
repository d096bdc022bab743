// Stand-in for the control-plane server, which can't be had: the mesh's sync socket
// (wss://sync.mesh.example/v1/socket?mesh=ID) over plain HTTP, far enough for the members of one
// account's mesh and the invites and grants between meshes.
package com.seldafen.stubs.server

import com.seldafen.stubs.StubKeys
import com.seldafen.stubs.server.ControlPlaneStub.Companion.now
import com.sun.net.httpserver.HttpExchange
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * The socket as a plain-HTTP [Stream]:
 * - `GET /v1/socket?mesh=<mesh id hex>` opens it;
 * - `POST /v1/socket?mesh=<mesh id hex>&stream=<id>` carries one frame (or several, one per line)
 *   from the device: 202.
 *
 * Frames (`t`): the device opens with `hello {credential (base64, from the ticket issue), name?,
 * kind?}`; the first device of a mesh is its member, later ones wait in `pending` until a member
 * sends `approve {member}` (or `refuse`). Then `set_self {name?, exit_on?, public_name?}`,
 * `invite_create {re?, exit_member, scope?, label?, max_devices?, days?}` (answered by `invite
 * {re, grant_id, code, secret, code_exp, secret_exp}`), `invite_cancel {grant_id}`, `invite_accept
 * {re?, code | secret}` from any mesh (answered by `ok {re, grant_id}`; a typed code's grant waits
 * for the sharer's `grant_approve {grant_id}`, a link's secret is active at once), `grant_revoke`,
 * `grant_leave {grant_id}`, `stop_sharing {exit_member}`, `leave`. The server answers `welcome
 * {you: {member_id, state, addr4}, server_time}` (state admitted, pending or refused), `error {re?,
 * code}`, and after every change sends each open stream of the meshes touched a `state` frame.
 */
class MeshSync(private val stub: ControlPlaneStub) {

    /** One device's open socket on the mesh [key] names. */
    class Conn(val meshId: String) : Stream(meshId) {
        var memberId: String? = null
    }

    class Member(val id: String, var name: String, var kind: String, val joinedAt: Long) {
        var exitOn = false
        var publicName = false
        val addr4: String = StubKeys.unhex(id).let { "100.80.${it[0].toInt() and 0xff}.${(it[1].toInt() and 0xff).coerceIn(1, 254)}" }
    }

    class Invite(
        val grantId: String, val meshId: String, val exitMember: String, val scope: String, val label: String?,
        val maxDevices: Int, val createdAt: Long, val expiresAt: Long, val code: String, val secret: String,
    ) {
        var accepted = 0
    }

    /** One device's hold on an [invite]: the exit, its mesh and the scope are the invite's. */
    class Grant(
        val grantId: String, val holderMesh: String, val holderMember: String, val createdAt: Long, var state: String, val invite: Invite,
    ) {
        val exitMesh get() = invite.meshId
        val exitMember get() = invite.exitMember
        val scope get() = invite.scope
    }

    class Room(val meshId: String) {
        val members = LinkedHashMap<String, Member>()
        val pending = LinkedHashMap<String, Member>()
    }

    private val rooms = HashMap<String, Room>()
    private val conns = HashMap<String, Conn>()
    private val invites = LinkedHashMap<String, Invite>()
    private val grants = LinkedHashMap<String, Grant>()

    private val lock get() = stub.state

    fun install() = stub.streamRoute(PATH, ::serve)

    /** The socket's two requests: GET opens a stream, POST brings a frame. */
    private fun serve(call: Call, ex: HttpExchange) {
        val meshId = call.query["mesh"]?.lowercase()?.takeIf { it.length == 32 && DeviceRoutes.hexOrNull(it) != null }
        when {
            meshId == null -> Reply.error(400, "bad_request", "mesh").send(ex)
            call.method == "GET" -> stream(ex, meshId)
            call.method == "POST" -> {
                val conn = synchronized(lock) { call.query["stream"]?.let { conns[it] }?.takeIf { it.open && it.meshId == meshId } }
                if (conn == null) Reply.error(404, "bad_request", "stream_unknown").send(ex)
                else {
                    call.body.decodeToString().lineSequence().filter { it.isNotBlank() }.forEach { line ->
                        val frame = runCatching { ControlPlaneStub.json.parseToJsonElement(line) as? JsonObject }.getOrNull()
                        synchronized(lock) { if (frame == null) send(conn, error(null, "bad_request")) else frame(conn, frame) }
                    }
                    Reply(202, null).send(ex)
                }
            }
            else -> Reply.error(405, "bad_request", "method").send(ex)
        }
    }

    /** Holds the exchange open for a new connection until it ends. */
    private fun stream(ex: HttpExchange, meshId: String) {
        val conn = Conn(meshId)
        synchronized(lock) { conns[conn.id] = conn }
        conn.hold(stub, ex) { synchronized(lock) { drop(conn) } }
    }

    private fun drop(conn: Conn) {
        conn.end()
        if (conns.remove(conn.id) != null) broadcast(conn.meshId)
    }

    // --- frames --------------------------------------------------------------------------------

    private fun frame(conn: Conn, f: JsonObject) {
        val re = f.long("re")
        if (f.str("t") == "hello") return hello(conn, f)
        val room = rooms[conn.meshId]
        val me = conn.memberId?.let { room?.members?.get(it) } ?: return send(conn, error(re, "member_pending"))
        val touched = linkedSetOf(conn.meshId)
        when (f.str("t")) {
            "approve", "refuse" -> {
                val m = room!!.pending.remove(f.str("member")) ?: return send(conn, error(re, "bad_request"))
                val theirs = conns.values.filter { it.meshId == room.meshId && it.memberId == m.id }
                if (f.str("t") == "approve") { room.members[m.id] = m; theirs.forEach { send(it, welcome(m, "admitted")) } }
                else theirs.forEach { send(it, welcome(m, "refused")); drop(it) }
            }
            "set_self" -> {
                f.str("name")?.takeIf { it.isNotBlank() }?.let { me.name = it.take(40) }
                if ("exit_on" in f) me.exitOn = f.bool("exit_on")
                if ("public_name" in f) me.publicName = f.bool("public_name")
            }
            "invite_create" -> {
                val exit = f.str("exit_member") ?: me.id
                if (exit !in room!!.members) return send(conn, error(re, "bad_request"))
                if (invites.values.count { it.meshId == room.meshId && it.expiresAt > now() } >= MAX_INVITES) return send(conn, error(re, "share_limit"))
                val now = now()
                val days = (f.long("days") ?: 7).coerceIn(1, 365)
                var code: String
                do {
                    code = (1..8).map { DeviceRoutes.CODE_ALPHABET[(StubKeys.randomBytes(1)[0].toInt() and 0xff) % DeviceRoutes.CODE_ALPHABET.length] }.joinToString("")
                } while (invites.values.any { it.code == code })
                val invite = Invite(
                    "g" + StubKeys.hex(StubKeys.randomBytes(6)), room.meshId, exit, f.str("scope") ?: "exit", f.str("label"),
                    (f.long("max_devices") ?: 1).toInt().coerceIn(1, 10), now, now + days * 86400, code, StubKeys.hex(StubKeys.randomBytes(16)),
                )
                invites[invite.grantId] = invite
                send(conn, buildJsonObject {
                    put("t", "invite"); re?.let { put("re", it) }
                    put("grant_id", invite.grantId); put("code", invite.code); put("secret", invite.secret)
                    put("code_exp", minOf(invite.expiresAt, now + 86400)); put("secret_exp", invite.expiresAt)
                })
            }
            "invite_cancel" -> invites[f.str("grant_id")]?.takeIf { it.meshId == room!!.meshId }?.let { invites.remove(it.grantId) }
                ?: return send(conn, error(re, "invite_invalid"))
            "invite_accept" -> {
                val now = now()
                val code = f.str("code")?.uppercase()?.filter { it.isLetterOrDigit() }
                val secret = f.str("secret")
                val invite = invites.values.firstOrNull {
                    it.expiresAt > now && ((code != null && it.code == code && now < it.createdAt + 86400) || (secret != null && it.secret == secret))
                } ?: return send(conn, error(re, "invite_invalid"))
                if (invite.accepted >= invite.maxDevices) return send(conn, error(re, "share_limit"))
                if (invite.meshId == room!!.meshId && invite.exitMember == me.id) return send(conn, error(re, "share_refused"))
                invite.accepted++
                val grant = Grant(
                    invite.grantId + "-" + invite.accepted, room.meshId, me.id, now,
                    if (secret != null && invite.secret == secret) "active" else "pending", invite,
                )
                grants[grant.grantId] = grant
                touched += invite.meshId
                send(conn, buildJsonObject { put("t", "ok"); re?.let { put("re", it) }; put("grant_id", grant.grantId) })
            }
            "grant_approve" -> {
                val g = grants[f.str("grant_id")]?.takeIf { it.exitMesh == room!!.meshId } ?: return send(conn, error(re, "bad_request"))
                g.state = "active"
                touched += g.holderMesh
            }
            "stop_sharing" -> {
                val exit = f.str("exit_member") ?: return send(conn, error(re, "bad_request"))
                invites.values.removeAll { it.meshId == room!!.meshId && it.exitMember == exit }
                grants.values.filter { it.exitMesh == room!!.meshId && it.exitMember == exit }
                    .forEach { grants.remove(it.grantId); touched += it.holderMesh }
            }
            "grant_revoke", "grant_leave" -> {
                val g = grants[f.str("grant_id")]?.takeIf {
                    if (f.str("t") == "grant_revoke") it.exitMesh == room!!.meshId else it.holderMesh == room!!.meshId && it.holderMember == me.id
                } ?: return send(conn, error(re, "bad_request"))
                grants.remove(g.grantId)
                touched += listOf(g.exitMesh, g.holderMesh)
            }
            "leave" -> {
                room!!.members.remove(me.id)
                grants.values.filter { (it.holderMesh == room.meshId && it.holderMember == me.id) || (it.exitMesh == room.meshId && it.exitMember == me.id) }
                    .forEach { grants.remove(it.grantId); touched += listOf(it.exitMesh, it.holderMesh) }
                drop(conn)
            }
            else -> return send(conn, error(re, "bad_request"))
        }
        touched.forEach { broadcast(it) }
    }

    /** Checks the credential the ticket issue gave this device for this mesh; the first device is a member, later ones wait. */
    private fun hello(conn: Conn, f: JsonObject) {
        val credential = f.str("credential")?.let { DeviceRoutes.b64OrNull(it) }
        if (credential == null || credential.size != CREDENTIAL_LEN || !verified(credential) ||
            StubKeys.hex(credential.copyOfRange(1, 17)) != conn.meshId || expiresAt(credential) <= now()
        ) {
            send(conn, error(f.long("re"), "unauthorized"))
            return drop(conn)
        }
        val id = StubKeys.hex(StubKeys.sha256(credential.copyOfRange(49, 81))).take(16)
        val room = rooms.getOrPut(conn.meshId) { Room(conn.meshId) }
        val known = room.members[id] ?: room.pending[id]
        val member = known ?: Member(id, f.str("name") ?: "Device", f.str("kind") ?: "phone", now()).also {
            if (room.members.isEmpty()) room.members[id] = it else room.pending[id] = it
        }
        conn.memberId = member.id
        send(conn, welcome(member, if (id in room.members) "admitted" else "pending"))
        broadcast(conn.meshId)
    }

    private fun welcome(m: Member, state: String) = buildJsonObject {
        put("t", "welcome"); put("server_time", now())
        putJsonObject("you") { put("member_id", m.id); put("state", state); put("addr4", m.addr4) }
    }

    private fun verified(c: ByteArray): Boolean = runCatching {
        java.security.Signature.getInstance("Ed25519", "SunEC").run {
            initVerify(StubKeys.catalogKeys.public); update(c, 0, 108); verify(c.copyOfRange(108, CREDENTIAL_LEN))
        }
    }.getOrDefault(false)

    private fun expiresAt(c: ByteArray): Long = (100 until 108).fold(0L) { v, i -> (v shl 8) or (c[i].toLong() and 0xff) }

    // --- state frames --------------------------------------------------------------------------

    /** Sends every open stream of [meshId] the mesh as its member sees it. */
    private fun broadcast(meshId: String) {
        val room = rooms[meshId] ?: return
        conns.values.filter { it.meshId == meshId && it.memberId != null }.forEach { send(it, stateFor(room, it.memberId!!)) }
    }

    private fun stateFor(room: Room, self: String) = buildJsonObject {
        val online = conns.values.filter { it.meshId == room.meshId }.mapNotNull { it.memberId }.toSet()
        put("t", "state")
        put("mesh_id", room.meshId)
        put("self", self)
        val labels = HashSet<String>()
        putJsonArray("members") {
            room.members.values.forEach { m ->
                // A DNS label from the name, unique in the mesh: "Desk" is desk, a second one desk-2.
                val base = m.name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').ifEmpty { "device" }.take(30)
                var label = base
                var n = 2
                while (!labels.add(label)) label = "$base-${n++}"
                addJsonObject { member(m, m.id in online, m.id == self); put("dns_name", "$label.${room.meshId}.mesh.example") }
            }
        }
        putJsonArray("pending") { room.pending.values.forEach { m -> addJsonObject { put("member_id", m.id); put("name", m.name); put("kind", m.kind) } } }
        putJsonArray("invites_out") {
            invites.values.filter { it.meshId == room.meshId && it.expiresAt > now() }.forEach { i ->
                addJsonObject {
                    put("grant_id", i.grantId); put("exit_member", i.exitMember); put("scope", i.scope)
                    i.label?.let { put("label", it) }
                    put("max_devices", i.maxDevices); put("created_at", i.createdAt); put("expires_at", i.expiresAt)
                }
            }
        }
        putJsonArray("grants_out") { grants.values.filter { it.exitMesh == room.meshId }.forEach { g -> addJsonObject { grant(g) } } }
        putJsonArray("grants_in") { grants.values.filter { it.holderMesh == room.meshId }.forEach { g -> addJsonObject { grant(g) } } }
    }

    private fun JsonObjectBuilder.member(m: Member, online: Boolean, self: Boolean) {
        put("member_id", m.id); put("name", m.name); put("kind", m.kind); put("online", online)
        put("exit_on", m.exitOn); put("public_name", m.publicName); put("mesh_addr", m.addr4)
        put("is_self", self); put("joined_at", m.joinedAt)
    }

    private fun JsonObjectBuilder.grant(g: Grant) {
        put("grant_id", g.grantId); put("exit_member", g.exitMember); put("member", g.holderMember)
        rooms[g.exitMesh]?.members?.get(g.exitMember)?.let { put("name", it.name) }
        put("scope", g.scope); put("state", g.state); put("created_at", g.createdAt)
        g.invite.label?.let { put("label", it) }
        put("devices", grants.values.count { it.invite === g.invite }); put("max_devices", g.invite.maxDevices); put("ends_at", g.invite.expiresAt)
    }

    private fun error(re: Long?, code: String) = buildJsonObject { put("t", "error"); re?.let { put("re", it) }; put("code", code) }

    private fun send(conn: Conn, frame: JsonObject) = conn.send(frame)

    companion object {
        const val PATH = "/v1/socket"
        const val CREDENTIAL_LEN = 172
        const val MAX_INVITES = 20
    }
}

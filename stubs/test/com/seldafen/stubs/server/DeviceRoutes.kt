// Stand-in for the control-plane server, which can't be had: the device's routes (register, /me,
// tickets and epochs, the signed catalog, connect, session reports, support, dedicated IP).
package com.seldafen.stubs.server

import com.seldafen.stubs.StubKeys
import com.seldafen.stubs.server.ControlPlaneStub.Auth
import com.seldafen.stubs.server.ControlPlaneStub.Companion.now
import com.sun.net.httpserver.HttpExchange
import java.security.KeyPairGenerator
import java.util.Base64
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** One place a session can exit: a catalog row and the exit's own key. */
class Location(
    val id: String, val city: String, val cityCode: String, val country: String, val countryName: String,
    val continent: String, val continentName: String, val minTier: String, val maxHops: Int, val endpoint: String,
) {
    /** The exit's WireGuard-style public key (X25519, raw, base64). */
    val publicKey: String = KeyPairGenerator.getInstance("X25519", "SunEC").generateKeyPair().public.encoded
        .let { Base64.getEncoder().encodeToString(it.copyOfRange(it.size - 32, it.size)) }
}

class DeviceRoutes(private val stub: ControlPlaneStub) {
    private val state get() = stub.state

    fun install() = with(stub) {
        route("POST", "/v1/device/register", Auth.SIGNED, ::register)
        route("POST", "/v1/me", Auth.DEVICE, ::me)
        route("GET", "/v1/tokens/epochs", Auth.OPEN) { document(it, epochsDocument()) }
        route("POST", "/v1/tokens/issue", Auth.DEVICE, ::issue)
        route("GET", "/v3/catalog.json", Auth.OPEN) { document(it, catalogDocument()) }
        route("POST", "/v1/connect", Auth.OPEN, ::connect)
        route("POST", "/v1/session/obs", Auth.OPEN, ::sessionReport)
        streamRoute(PUSH_PATH, ::push)
        route("POST", "/v1/support/ticket", Auth.DEVICE, ::supportTicket)
        route("POST", "/v1/support/report", Auth.OPEN, ::supportReport)
        route("POST", "/v1/ip", Auth.OPEN, ::ip)
        streamRoute(TRACE_PATH, ::trace)
    }

    // --- register and /me ----------------------------------------------------------------------

    /** `{"mk_pub": hex, "platform", "store"?}`, signed by that same key: 201 new, 409 known. */
    private fun register(call: Call): Reply {
        val body = call.json ?: return Reply.badRequest
        val pub = body.str("mk_pub")?.lowercase() ?: return Reply.error(400, "bad_request", "mk_pub")
        if (pub != call.keyHex) return Reply.error(400, "bad_request", "mk_pub_not_signer")
        val platform = body.str("platform") ?: return Reply.error(400, "bad_request", "platform")
        val hash = StubKeys.deviceHash(StubKeys.unhex(pub))
        if (state.devices[hash] != null) return Reply.error(409, "device_exists")
        val device = Device(hash, pub, platform, body.str("store"), now())
        state.devices[hash] = device
        return Reply.ok(201) { put("device_pk_hash", hash); put("registered_at", device.createdAt) }
    }

    /** The device's entitlement, account, quota and notices: unpaid unless test code set a paid tier. */
    private fun me(call: Call): Reply {
        val device = call.device!!
        val account = state.accountOf(device)
        val now = now()
        val tier = state.tierOf(device)
        val entitled = account?.entitled(now) == true
        rollTicketDay(device, now)
        return Reply.ok {
            put("checked_at", now)
            put("device_pk_hash", device.hash)
            put("tier", tier)
            put("paid_until", if (entitled) account.paidUntil else 0L)
            put("entitled", entitled)
            put("renewing", false)
            put("max_hops", maxHops(tier))
            put("ticket_ttl", TICKET_TTL_S)
            put("tickets_per_day", ticketsPerDay(tier))
            put("tickets_held", device.ticketsToday)
            if (device.ticketsToday >= ticketsPerDay(tier)) put("next_ticket_at", (day(now) + 1) * 86400)
            putJsonArray("subscriptions") {}
            putJsonObject("account") {
                put("linked", account != null)
                account?.let {
                    put("account_id_last4", it.last4)
                    put("seats_used", it.devices.size)
                    put("seats_max", it.seatsMax)
                    put("removable", it.devices.size > 1)
                    put("number_change", true)
                }
            }
            put("paying_twice", false)
            putJsonArray("notices") { account?.notices?.forEach { add(it) } }
            // Free use is metered per day: each issued ticket holds its budget against the cap.
            putJsonArray("quota") {
                if (tier == "free") addJsonObject {
                    val cap = ticketsPerDay(tier) * TICKET_BUDGET_BYTES
                    val held = device.ticketsToday * TICKET_BUDGET_BYTES
                    put("window", "day")
                    put("cap_bytes", cap)
                    put("used_bytes", held)
                    put("held_bytes", held)
                    put("remaining_bytes", (cap - held).coerceAtLeast(0))
                }
            }
            if (tier == "free") put("quota_resets_at", (day(now) + 1) * 86400)
            put("session_bytes", 0)
            putJsonArray("addons") {}
            // Every device of one account shares the account's mesh.
            account?.let {
                putJsonObject("mesh") {
                    put("mesh_id", it.meshId)
                    put("members", it.devices.size)
                    put("sync", "wss://sync.mesh.example/v1/socket")
                }
            }
        }
    }

    // --- tickets and epochs --------------------------------------------------------------------

    /**
     * `{"epoch_id", "blinded": [hex], "nonce_hash": [hex], "mesh"?: {mesh_pk, note_pk}, "report_blinded"?}`:
     * each blinded value signed with the epoch's key, at most the device's tier, within the day's count.
     */
    private fun issue(call: Call): Reply {
        val device = call.device!!
        val body = call.json ?: return Reply.badRequest
        val now = now()
        val epoch = body.str("epoch_id")?.let { StubKeys.epoch(it) }
            ?.takeIf { now in it.startedAt until it.expiresAt } ?: return Reply.error(409, "epoch_unknown")
        val tier = state.tierOf(device)
        if (tierRank(epoch.tier) > tierRank(tier)) return Reply.error(403, "tier_mismatch")
        val blinded = body.strings("blinded")
        val nonceHashes = body.strings("nonce_hash")
        if (blinded.isEmpty() || blinded.size != nonceHashes.size) return Reply.error(400, "bad_request", "blinded")
        rollTicketDay(device, now)
        val left = ticketsPerDay(tier) - device.ticketsToday
        if (blinded.size > left) return Reply.error(429, "rate_limited", "tickets_per_day") { put("retry_at", (day(now) + 1) * 86400) }
        val sigs = blinded.map { hexOrNull(it)?.let { b -> StubKeys.blindSign(epoch.id, b) } ?: return Reply.error(400, "bad_request", "blinded") }
        val tags = nonceHashes.map { nonceHash ->
            val tag = StubKeys.hex(StubKeys.randomBytes(16))
            state.issued[nonceHash.lowercase()] = Issued(nonceHash.lowercase(), epoch.id, epoch.tier, now, TICKET_TTL_S, TICKET_BUDGET_BYTES, tag)
            tag
        }
        device.ticketsToday += blinded.size
        val reportSigs = body.strings("report_blinded").mapNotNull { hexOrNull(it)?.let { b -> StubKeys.blindSign(epoch.id, b) } }
        val credential = body.obj("mesh")?.let { meshCredential(device, it, now) }
        return Reply.ok {
            putJsonArray("sigs") { sigs.forEach { add(StubKeys.hex(it)) } }
            putJsonArray("tags") { tags.forEach { add(it) } }
            put("ticket_ttl", TICKET_TTL_S)
            put("ticket_budget_bytes", TICKET_BUDGET_BYTES)
            credential?.let { put("mesh_credential", Base64.getEncoder().encodeToString(it)) }
            if (reportSigs.isNotEmpty()) {
                putJsonArray("report_sigs") { reportSigs.forEach { add(StubKeys.hex(it)) } }
                put("report_key", epoch.id)
            }
            put("remaining_today", ticketsPerDay(tier) - device.ticketsToday)
        }
    }

    /**
     * A linked device's mesh credential (172 bytes): version 1, the account's mesh id (16), the
     * mesh key (32), the note key (32), 19 zero bytes, the expiry (8, big-endian) and an Ed25519
     * signature (64) by the document key over the first 108 bytes.
     */
    private fun meshCredential(device: Device, keys: JsonObject, now: Long): ByteArray? {
        val account = state.accountOf(device) ?: return null
        val meshPk = keys.str("mesh_pk")?.let { b64OrNull(it) }?.takeIf { it.size == 32 } ?: return null
        val notePk = keys.str("note_pk")?.let { b64OrNull(it) }?.takeIf { it.size == 32 } ?: return null
        val head = ByteArray(108)
        head[0] = 1
        StubKeys.unhex(account.meshId).copyInto(head, 1)
        meshPk.copyInto(head, 17)
        notePk.copyInto(head, 49)
        val expires = now + MESH_CREDENTIAL_TTL_S
        for (i in 0 until 8) head[100 + i] = (expires ushr (56 - 8 * i)).toByte()
        val sig = java.security.Signature.getInstance("Ed25519", "SunEC").run {
            initSign(StubKeys.catalogKeys.private); update(head); sign()
        }
        return head + sig
    }

    private fun rollTicketDay(device: Device, now: Long) {
        if (device.ticketDay != day(now)) {
            device.ticketDay = day(now)
            device.ticketsToday = 0
        }
    }

    // --- the signed documents ------------------------------------------------------------------

    /** A signed document; a request naming its generated_at (If-None-Match) or a later one gets 304. */
    private fun document(call: Call, doc: JsonObject): Reply {
        val generatedAt = doc.long("generated_at")!!
        val held = call.header("If-None-Match")?.trim('"', ' ')?.toLongOrNull()
        if (held != null && held >= generatedAt) return Reply(304, null, listOf("ETag" to "\"$generatedAt\""))
        val bytes = doc.toString().toByteArray()
        return Reply(200, doc, listOf("ETag" to "\"$generatedAt\"", StubKeys.HEADER_DOCUMENT_SIGNATURE to StubKeys.signDocument(bytes)))
    }

    /** Each epoch's issuer key (SPKI, base64) and validity, as StubKeys made them. */
    private fun epochsDocument(): JsonObject = buildJsonObject {
        put("generated_at", StubKeys.epochs.minOf { it.startedAt })
        put("expires_at", StubKeys.epochs.minOf { it.expiresAt })
        putJsonArray("epochs") {
            StubKeys.epochs.forEach { e ->
                addJsonObject {
                    put("id", e.id); put("tier", e.tier)
                    put("spki", Base64.getEncoder().encodeToString(e.spki))
                    put("started_at", e.startedAt); put("expires_at", e.expiresAt)
                }
            }
        }
    }

    private var catalog: JsonObject? = null
    private var catalogInputs: Pair<List<Int>, String?>? = null

    /**
     * The location catalog: a row per [LOCATIONS] entry, its load from the sessions open there,
     * each country's market rules and the client policy (the latest app build, [StubState.apkLatest]).
     * A new document (a later generated_at) only when a load or the latest build moves.
     */
    private fun catalogDocument(): JsonObject {
        val now = now()
        val open = state.sessions.values.filter { it.expiresAt > now }.groupingBy { it.location }.eachCount()
        val inputs = LOCATIONS.map { open[it.id] ?: 0 } to state.apkLatest
        val loads = inputs.first
        catalog?.takeIf { inputs == catalogInputs }?.let { return it }
        val generatedAt = maxOf(now, (catalog?.long("generated_at") ?: 0) + 1)
        return buildJsonObject {
            put("v", 3)
            put("generated_at", generatedAt)
            put("expires_at", generatedAt + CATALOG_TTL_S)
            putJsonArray("locations") {
                LOCATIONS.forEachIndexed { i, l ->
                    addJsonObject {
                        put("id", l.id); put("city", l.city); put("city_code", l.cityCode)
                        put("country", l.country); put("country_name", l.countryName)
                        put("continent", l.continent); put("continent_name", l.continentName)
                        put("min_tier", l.minTier); put("status", "live"); put("max_hops", l.maxHops)
                        put("load", minOf(0.95, 0.1 + 0.05 * loads[i]))
                        putJsonArray("tags") { if (l.minTier == "free") add("free") }
                        put("unreachable", false)
                        put("free_smart", l.minTier == "free")
                    }
                }
            }
            putJsonArray("ip_pools") {}
            putJsonArray("ip_keys") {}
            putJsonObject("markets") {
                LOCATIONS.map { it.country }.distinct().forEach { cc ->
                    putJsonObject(cc) {
                        put("hops", 1); put("use_relay", false); put("obfuscation", "none"); put("padding", "none")
                        put("port_rotation_secs", 0); put("pq_psk", false); put("mtu_ladder", false)
                    }
                }
            }
            putJsonObject("client_policy") {
                putJsonArray("pay_programs") {}
                put("apk_latest", state.apkLatest)
            }
        }.also { catalog = it; catalogInputs = inputs }
    }

    // --- connect and session reports -----------------------------------------------------------

    /**
     * `Authorization: Ticket base64url(epoch id || nonce(16) || sig(256))` and `{"location",
     * "session_pubkey" (base64), "hops"?, ...}`: the ticket must verify for that session key, have
     * been issued here (its nonce hash, its tag), be unexpired, of a tier the location takes, and not hold
     * a session at another location.
     */
    private fun connect(call: Call): Reply {
        val (epochId, nonce, sig) = call.header("Authorization")?.let { StubKeys.parseTicket(it) }
            ?: return Reply.error(401, "ticket_invalid")
        val epoch = StubKeys.epoch(epochId) ?: return Reply.error(401, "epoch_unknown")
        val body = call.json ?: return Reply.badRequest
        val skPub = body.str("session_pubkey")?.let { b64OrNull(it) } ?: return Reply.error(400, "bad_request", "session_pubkey")
        if (!StubKeys.verifyTicket(sig, epochId, skPub, nonce, epoch.spki)) return Reply.error(401, "ticket_invalid")
        val issued = state.issued[StubKeys.hex(StubKeys.sha256(nonce))] ?: return Reply.error(401, "ticket_invalid", "not_issued")
        // The tag the issue gave this ticket, when the body carries one (an unbudgeted ticket carries none).
        if (body.str("tag")?.let { it.lowercase() != issued.tag } == true) return Reply.error(401, "ticket_invalid", "tag")
        val now = now()
        if (now >= issued.at + issued.ttl) return Reply.error(401, "ticket_expired")
        val wanted = body.str("location")
        val location = LOCATIONS.firstOrNull { it.id == wanted }
            ?: return Reply.error(404, "no_candidate") {
                LOCATIONS.firstOrNull { tierRank(it.minTier) <= tierRank(epoch.tier) }?.let { putJsonObject("better") { put("location", it.id) } }
            }
        if (tierRank(location.minTier) > tierRank(epoch.tier)) return Reply.error(403, "tier_required") { put("min_tier", location.minTier) }
        val hops = body.long("hops") ?: 1
        if (hops > location.maxHops) return Reply.error(409, "multihop_unavailable")
        val nonceHex = StubKeys.hex(nonce)
        val held = state.sessions.values.firstOrNull { it.nonceHex == nonceHex && it.expiresAt > now }
        if (held != null && held.location != location.id) return Reply.error(409, "ticket_in_use")
        held?.let { state.sessions.remove(it.id) }
        val session = Session(
            "s" + StubKeys.hex(StubKeys.randomBytes(8)), StubKeys.hex(StubKeys.randomBytes(32)), nonceHex, location.id,
            now, issued.at + issued.ttl, issued.budget,
        )
        state.sessions[session.id] = session
        val h = StubKeys.sha256(skPub)
        return Reply.ok {
            put("session", session.id)
            put("session_secret", session.secret)
            put("expires_at", session.expiresAt)
            putJsonObject("overlay") {
                put("v4", "10.64.${h[0].toInt() and 0xff}.${(h[1].toInt() and 0xff).coerceIn(2, 254)}")
                put("v6", "fd64::${StubKeys.hex(h.copyOfRange(0, 2))}:${StubKeys.hex(h.copyOfRange(2, 4))}")
            }
            putJsonArray("dns") { add("10.64.0.1") }
            put("budget_bytes", session.budget)
            putJsonObject("push") { put("ws", "wss://channel.service-host.example$PUSH_PATH?sid=${session.id}") }
            putJsonArray("hops") {
                addJsonObject {
                    put("role", "exit"); put("endpoint", location.endpoint); put("pubkey", location.publicKey)
                    putJsonArray("allowed_ips") { add("0.0.0.0/0"); add("::/0") }
                    put("transport", "udp"); put("psk_mode", "none"); put("keepalive", 25)
                }
            }
            put("bind", "session")
            put("install", if (held != null) "swap" else "fresh")
        }
    }

    /** `Fvpn-Session: sid` with `Authorization: Bearer <session secret>` (or the session's ticket): 202. */
    private fun sessionReport(call: Call): Reply {
        val session = call.header("Fvpn-Session")?.let { state.sessions[it] } ?: return Reply.error(404, "bad_request", "session_unknown")
        val auth = call.header("Authorization").orEmpty()
        val byTicket = StubKeys.parseTicket(auth)?.let { StubKeys.hex(it.second) == session.nonceHex } == true
        if (auth != "Bearer ${session.secret}" && !byTicket) return Reply.error(401, "unauthorized")
        val body = call.json ?: return Reply.badRequest
        session.reports++
        session.reportedBytes += (body.long("bytes") ?: 0) + (body.long("rx_bytes") ?: 0) + (body.long("tx_bytes") ?: 0)
        if (!session.budgetLowSent && session.reportedBytes * 10 >= session.budget * 9) {
            session.push?.let { push ->
                push.send(buildJsonObject { put("t", "budget_low"); put("remaining", (session.budget - session.reportedBytes).coerceAtLeast(0)) })
                session.budgetLowSent = true
            }
        }
        return Reply.ok(202) { put("accepted", true); put("reports", session.reports) }
    }

    /**
     * The session channel: `GET /v1/push?sid=` with `Authorization: Bearer <session secret>` opens a
     * [Stream] that tells the session `{"t":"budget_low","remaining"}` once its reports near its budget.
     */
    private fun push(call: Call, ex: HttpExchange) {
        val opened = synchronized(state) {
            val session = call.query["sid"]?.let { state.sessions[it] }
            when {
                call.method != "GET" -> Reply.error(405, "bad_request", "method")
                session == null || session.expiresAt <= now() -> Reply.error(404, "bad_request", "session_unknown")
                call.header("Authorization") != "Bearer ${session.secret}" -> Reply.error(401, "unauthorized")
                else -> Stream(session.id).also { session.push?.end(); session.push = it }
            }
        }
        when (opened) {
            is Reply -> opened.send(ex)
            is Stream -> opened.hold(stub, ex) {
                synchronized(state) { state.sessions[opened.key]?.takeIf { it.push === opened }?.push = null }
            }
        }
    }

    // --- support -------------------------------------------------------------------------------

    /** `{"idem"}`: a support code with an upload grant; the same idem from the same device gets the same ticket. */
    private fun supportTicket(call: Call): Reply {
        val device = call.device!!
        val idem = call.json?.str("idem") ?: return Reply.error(400, "bad_request", "idem")
        val now = now()
        val ticket = state.supportTickets.values.firstOrNull { it.idem == idem && idem.isNotEmpty() && it.deviceHash == device.hash && it.expiresAt > now }
            ?: SupportTicket(supportCode(), idem, device.hash, now + SUPPORT_TTL_S, StubKeys.hex(StubKeys.randomBytes(8)))
                .also { state.supportTickets[it.code] = it }
        return Reply.ok(201) {
            put("code", ticket.code)
            put("expires_at", ticket.expiresAt)
            put("upload_tag", ticket.uploadTag)
            put("upload_url", "https://report.vendor.example/v1/support/report")
        }
    }

    private fun supportCode(): String {
        while (true) {
            val c = (1..8).map { CODE_ALPHABET[(StubKeys.randomBytes(1)[0].toInt() and 0xff) % CODE_ALPHABET.length] }.joinToString("")
            val code = "${c.take(4)}-${c.drop(4)}"
            if (code !in state.supportTickets) return code
        }
    }

    /** A report upload whose `X-FV-Report` credential (code.expiry.tag) starts with a live ticket's code or upload tag: 201. */
    private fun supportReport(call: Call): Reply {
        val first = call.header("X-FV-Report")?.trim()?.split('.', ' ', '\t', ':')?.firstOrNull().orEmpty()
        val ticket = state.supportTickets.values.firstOrNull { (it.uploadTag == first || it.code == first) && it.expiresAt > now() }
            ?: return Reply.error(403, "unauthorized", "report_credential")
        if (call.body.isEmpty()) return Reply.error(400, "bad_request", "empty")
        if (call.body.size > REPORT_MAX_BYTES) return Reply.error(413, "payload_too_large")
        ticket.reports++
        return Reply.ok(201) { put("received", true); put("code", ticket.code); put("bytes", call.body.size) }
    }

    // --- exit trace ----------------------------------------------------------------------------

    /** `GET /cdn-cgi/trace`: the address the request came from, as `key=value` lines. */
    private fun trace(call: Call, ex: HttpExchange) {
        val body = "ip=${ex.remoteAddress.address.hostAddress}\nts=${now()}\nhttp=http/1.1\n".toByteArray()
        ex.responseHeaders.set("Content-Type", "text/plain")
        ex.sendResponseHeaders(if (call.method == "GET") 200 else 405, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    // --- dedicated IP --------------------------------------------------------------------------

    /** No dedicated address is ever held here (it needs a paid tier): a release frees nothing, a claim is refused. */
    private fun ip(call: Call): Reply {
        val body = call.json ?: return Reply.badRequest
        val op = body.str("op") ?: body.str("kind")
        return if (op == "release" || body.containsKey("release")) Reply.ok { put("released", false); put("held", false) }
        else Reply.error(403, "tier_required") { put("min_tier", "premium") }
    }

    companion object {
        const val PUSH_PATH = "/v1/push"
        const val TRACE_PATH = "/cdn-cgi/trace"
        const val TICKET_TTL_S = 6 * 3600L
        const val TICKET_BUDGET_BYTES = 256L * 1024 * 1024
        const val CATALOG_TTL_S = 7 * 86400L
        const val SUPPORT_TTL_S = 7 * 86400L
        const val MESH_CREDENTIAL_TTL_S = 30 * 86400L
        const val REPORT_MAX_BYTES = 8 * 1024 * 1024
        const val CODE_ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"

        fun ticketsPerDay(tier: String): Int = if (tier == "free") 24 else 240

        fun maxHops(tier: String): Int = if (tier == "free") 1 else 2

        /** A handful of locations in a few countries; endpoints in TEST-NET-1, which no packet reaches. */
        val LOCATIONS = listOf(
            Location("de-fra", "Frankfurt", "FRA", "DE", "Germany", "EU", "Europe", "free", 1, "192.0.2.11:51820"),
            Location("de-ber", "Berlin", "BER", "DE", "Germany", "EU", "Europe", "pro", 2, "192.0.2.12:51820"),
            Location("nl-ams", "Amsterdam", "AMS", "NL", "Netherlands", "EU", "Europe", "free", 1, "192.0.2.21:51820"),
            Location("us-nyc", "New York", "NYC", "US", "United States", "NA", "North America", "free", 1, "192.0.2.31:51820"),
            Location("us-lax", "Los Angeles", "LAX", "US", "United States", "NA", "North America", "pro", 2, "192.0.2.32:51820"),
            Location("jp-tyo", "Tokyo", "TYO", "JP", "Japan", "AS", "Asia", "premium", 2, "192.0.2.41:51820"),
        )

        fun hexOrNull(s: String): ByteArray? = runCatching { StubKeys.unhex(s) }.getOrNull()?.takeIf { s.length % 2 == 0 }

        fun b64OrNull(s: String): ByteArray? =
            runCatching { Base64.getDecoder().decode(s) }.getOrNull() ?: runCatching { Base64.getUrlDecoder().decode(s) }.getOrNull()
    }
}

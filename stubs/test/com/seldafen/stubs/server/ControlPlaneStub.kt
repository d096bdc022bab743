// Stand-in for the control-plane server (api.vpn.example and the other hosts the app names), which
// can't be had: a small HTTP server on 127.0.0.1 with the endpoints the app calls, state in memory.
package com.seldafen.stubs.server

import com.seldafen.stubs.StubKeys
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.math.abs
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
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * The running stand-in. [start] binds 127.0.0.1 on a free port, sets the system property
 * [SETTING] to its address (the native stand-in sends every host there), and [TRACE_SETTING] (the
 * app's exit-trace probe), and prints it.
 *
 * Every answer is computed from the request and [state]; entitlement and checkout answer unpaid,
 * and no request grants a paid tier (a test may set one on [state] by code).
 */
class ControlPlaneStub private constructor(private val server: HttpServer, private val pool: ExecutorService) {
    val state = StubState()
    val baseUrl: String = "http://127.0.0.1:${server.address.port}"

    private val routes = HashMap<Pair<String, String>, Route>()
    private val streamRoutes = HashMap<String, (Call, HttpExchange) -> Unit>()

    /** The streams open now; [stop] ends them. */
    val streams: MutableSet<Stream> = ConcurrentHashMap.newKeySet()

    init {
        DeviceRoutes(this).install()
        AccountRoutes(this).install()
        BillingRoutes(this).install()
        AskRoutes(this).install()
        MeshSync(this).install()
        server.createContext("/") { ex -> runCatching { serve(ex) }.onFailure { runCatching { ex.close() } } }
    }

    /** Who may call a route: anyone, any correctly signed request, or a signed request of a registered device. */
    enum class Auth { OPEN, SIGNED, DEVICE }

    class Route(val auth: Auth, val handler: (Call) -> Reply)

    fun route(method: String, path: String, auth: Auth, handler: (Call) -> Reply) {
        routes[method to path] = Route(auth, handler)
    }

    /** A path whose handler answers the exchange itself (a stream holds it open); it runs without the state lock. */
    fun streamRoute(path: String, handler: (Call, HttpExchange) -> Unit) {
        streamRoutes[path] = handler
    }

    fun stop() {
        streams.forEach { it.end() }
        server.stop(0)
        pool.shutdownNow()
        if (System.getProperty(SETTING) == baseUrl) System.clearProperty(SETTING)
        if (System.getProperty(TRACE_SETTING) == baseUrl) System.clearProperty(TRACE_SETTING)
    }

    private fun serve(ex: HttpExchange) {
        val call = Call.of(ex)
        streamRoutes[call.path]?.let { return it(call, ex) }
        val route = routes[call.method to call.path]
        val reply = when {
            route == null -> if (routes.keys.any { it.second == call.path }) Reply.error(405, "bad_request", "method") else Reply.error(404, "bad_request", "no_route")
            else -> authorize(call, route.auth) ?: synchronized(state) { route.handler(call) }
        }
        reply.send(ex)
    }

    /** The refusal for a request that may not reach its route, or null (with [Call.device] set) when it may. */
    private fun authorize(call: Call, auth: Auth): Reply? {
        if (auth == Auth.OPEN) return null
        val key = StubKeys.verifySigned(call.method, call.pathAndQuery, call.body) { call.header(it) }
            ?: return Reply.error(401, "unauthorized", "signature")
        val at = call.header(StubKeys.HEADER_TIME)?.toLongOrNull() ?: return Reply.error(401, "unauthorized", "time")
        if (abs(now() - at) > CLOCK_SKEW_S) return Reply.error(401, "unauthorized", "clock_skew")
        call.keyHex = key
        synchronized(state) {
            val hash = StubKeys.deviceHash(StubKeys.unhex(key))
            call.device = state.devices[hash]?.also { it.lastSeen = now() }
            if (auth == Auth.DEVICE) {
                val named = call.header(StubKeys.HEADER_DEVICE) ?: return Reply.error(401, "unauthorized", "device_header")
                if (named != hash) return Reply.error(401, "unauthorized", "device_header")
                if (call.device == null) return Reply.error(401, "device_unknown")
            }
        }
        return null
    }

    companion object {
        /** The JVM system property that points the app (through the native stand-in) at this server. */
        const val SETTING = "seldafen.controlPlane"

        /** The JVM system property that points the app's exit-trace probe at this server. */
        const val TRACE_SETTING = "seldafen.apparent_ip.origin"

        /** How far a signed request's time may be from the server's. */
        const val CLOCK_SKEW_S = 300L

        private var shared: ControlPlaneStub? = null

        /**
         * The stand-in the app's process talks to, started on first use and kept, as the app's
         * own state (its registration) is kept for the process; [SETTING] points at it again.
         */
        @Synchronized
        fun shared(): ControlPlaneStub =
            (shared ?: start().also { shared = it }).also { System.setProperty(SETTING, it.baseUrl); System.setProperty(TRACE_SETTING, it.baseUrl) }

        fun start(): ControlPlaneStub {
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            val pool = Executors.newCachedThreadPool { r -> Thread(r, "control-plane-stand-in").apply { isDaemon = true } }
            server.executor = pool
            val stub = ControlPlaneStub(server, pool)
            server.start()
            System.setProperty(SETTING, stub.baseUrl)
            System.setProperty(TRACE_SETTING, stub.baseUrl)
            println("control plane stand-in listening on ${stub.baseUrl}")
            return stub
        }

        fun now(): Long = System.currentTimeMillis() / 1000

        val json = Json { ignoreUnknownKeys = true }
    }
}

/** Runs the stand-in until the process ends: the start command of the README. */
fun main() {
    ControlPlaneStub.start()
    Thread.currentThread().join()
}

/** One request as the routes see it. */
class Call(
    val method: String,
    val host: String,
    val path: String,
    val query: Map<String, String>,
    val pathAndQuery: String,
    private val headers: Map<String, List<String>>,
    val body: ByteArray,
) {
    /** The signing key (hex) of a signed request, and the registered device it belongs to. */
    var keyHex: String? = null
    var device: Device? = null

    fun header(name: String): String? = headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value?.firstOrNull()

    /** The body as a JSON object; an empty body reads as `{}`, anything else that is not an object as null. */
    val json: JsonObject? by lazy {
        if (body.isEmpty()) JsonObject(emptyMap())
        else runCatching { ControlPlaneStub.json.parseToJsonElement(body.decodeToString()) as? JsonObject }.getOrNull()
    }

    companion object {
        fun of(ex: HttpExchange): Call {
            val uri = ex.requestURI
            val query = uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                java.net.URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to
                    java.net.URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
            }
            val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
            return Call(
                ex.requestMethod.uppercase(), host, uri.rawPath, query,
                uri.rawPath + (uri.rawQuery?.let { "?$it" } ?: ""),
                ex.requestHeaders, ex.requestBody.use { it.readBytes() },
            )
        }
    }
}

/**
 * A server stream over plain HTTP (the mesh's sync socket, the session channel): 200 with
 * `X-Stream: <id>`, then one JSON frame per line (an empty line is a keep-alive) until either side
 * ends it. Frames from the device come as POSTs to the same path with `stream=<id>`.
 */
open class Stream(val key: String) {
    val id = "st" + StubKeys.hex(StubKeys.randomBytes(8))
    private val queue = LinkedBlockingQueue<String>()

    @Volatile
    var open = true
        private set

    fun send(frame: JsonObject) {
        if (open) queue.offer(frame.toString())
    }

    fun end() {
        open = false
        queue.offer(END)
    }

    /** Writes the frames to [ex] until the stream ends or the device goes away; then runs [ended]. */
    fun hold(stub: ControlPlaneStub, ex: HttpExchange, ended: () -> Unit) {
        stub.streams += this
        ex.responseHeaders.set("X-Stream", id)
        ex.responseHeaders.set("Content-Type", "application/x-ndjson")
        try {
            ex.sendResponseHeaders(200, 0)
            val out = ex.responseBody
            while (open) {
                val frame = queue.poll(KEEPALIVE_S, TimeUnit.SECONDS)
                if (frame == END) break
                out.write(((frame ?: "") + "\n").toByteArray())
                out.flush()
            }
        } catch (_: IOException) {
        } catch (_: InterruptedException) {
        } finally {
            open = false
            stub.streams -= this
            ended()
            runCatching { ex.close() }
        }
    }

    companion object {
        const val KEEPALIVE_S = 15L
        private const val END = "\u0000end"
    }
}

/** One answer: a status and a JSON body (or none). */
class Reply(val status: Int, val body: JsonElement?, val headers: List<Pair<String, String>> = emptyList()) {
    fun send(ex: HttpExchange) {
        val bytes = body?.toString()?.toByteArray() ?: ByteArray(0)
        headers.forEach { (n, v) -> ex.responseHeaders.add(n, v) }
        if (body != null) ex.responseHeaders.set("Content-Type", "application/json")
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) } else ex.close()
    }

    companion object {
        fun ok(status: Int = 200, body: JsonObjectBuilder.() -> Unit) = Reply(status, buildJsonObject(body))

        /** The error envelope the app's refusal decoder reads: `{"error": code, ...}`. */
        fun error(status: Int, code: String, reason: String? = null, more: JsonObjectBuilder.() -> Unit = {}) =
            Reply(status, buildJsonObject {
                put("error", code)
                reason?.let { put("reason", it) }
                more()
            })

        val badRequest: Reply get() = error(400, "bad_request")
    }
}

// --- the state ---------------------------------------------------------------------------------

/** The tiers the catalog and the tickets know, lowest first. */
val TIERS = listOf("free", "pro", "premium")

fun tierRank(tier: String?): Int = TIERS.indexOf(tier)

/** Everything the server knows; every handler runs under this object's lock. */
class StubState {
    val devices = LinkedHashMap<String, Device>()
    val accounts = LinkedHashMap<String, Account>()
    val pairCodes = HashMap<String, PairCode>()
    val issued = HashMap<String, Issued>()
    val sessions = LinkedHashMap<String, Session>()
    val supportTickets = LinkedHashMap<String, SupportTicket>()
    val checkouts = LinkedHashMap<String, Checkout>()
    val conversations = HashMap<String, Conversation>()
    /** The latest app build the client policy names; none unless test code sets one. */
    var apkLatest: String? = null

    fun account(number: String?): Account? = number?.let { n -> accounts.values.firstOrNull { it.number == n } }

    fun accountOf(device: Device?): Account? = device?.accountId?.let { accounts[it] }

    /** The tier a device's requests are served at: its account's, else free. */
    fun tierOf(device: Device?): String = accountOf(device)?.tier ?: "free"

    fun newAccount(): Account {
        val id = StubKeys.hex(StubKeys.randomBytes(8))
        return Account(id, newAccountNumber(), ControlPlaneStub.now()).also { accounts[id] = it }
    }

    /** 32 digits no account holds. */
    fun newAccountNumber(): String {
        while (true) {
            val n = StubKeys.randomBytes(32).joinToString("") { ((it.toInt() and 0xff) % 10).toString() }
            if (n[0] != '0' && accounts.values.none { it.number == n || it.pendingNumber == n }) return n
        }
    }

    /** Takes [device] off its account (if any), with its mesh membership. */
    fun unlink(device: Device) {
        accountOf(device)?.devices?.remove(device.hash)
        device.accountId = null
        device.linkedAt = null
    }

    fun link(device: Device, account: Account) {
        if (device.accountId != account.id) unlink(device)
        device.accountId = account.id
        device.linkedAt = device.linkedAt ?: ControlPlaneStub.now()
        account.devices += device.hash
    }

    fun delete(account: Account) {
        account.devices.toList().mapNotNull { devices[it] }.forEach { unlink(it) }
        accounts.remove(account.id)
    }
}

class Device(val hash: String, val publicHex: String, val platform: String, val store: String?, val createdAt: Long) {
    var accountId: String? = null
    var linkedAt: Long? = null
    var lastSeen: Long = createdAt
    var nickname: String? = null
    /** Tickets issued on [ticketDay] (epoch day). */
    var ticketDay: Long = 0
    var ticketsToday: Int = 0
}

class Account(val id: String, var number: String, val createdAt: Long) {
    /** Never raised by a request: only test code may set a paid tier. */
    var tier: String = "free"
    var paidUntil: Long = 0
    val devices = LinkedHashSet<String>()
    val notices = ArrayList<JsonObject>()
    var pendingNumber: String? = null
    var pendingExpiresAt: Long = 0
    var removalDay: Long = 0
    var removalsToday: Int = 0
    /** The mesh all of this account's devices share. */
    val meshId: String = StubKeys.hex(StubKeys.randomBytes(16))

    val last4: String get() = number.takeLast(4)
    val seatsMax: Int get() = SEATS_MAX

    /** Paid only while a paid tier runs: never from a request here. */
    fun entitled(now: Long) = tierRank(tier) > 0 && paidUntil > now

    companion object {
        const val SEATS_MAX = 5
    }
}

class PairCode(val code: String, val deviceHash: String, val expiresAt: Long)

/** A ticket issued blind: what the issue request showed (the nonce hash), for the connect check. */
class Issued(val nonceHash: String, val epochId: String, val tier: String, val at: Long, val ttl: Long, val budget: Long, val tag: String)

class Session(
    val id: String, val secret: String, val nonceHex: String, val location: String,
    val startedAt: Long, val expiresAt: Long, val budget: Long,
) {
    var reports = 0
    var reportedBytes = 0L
    /** The session channel (push) open for this session, if any; told once when the budget runs low. */
    var push: Stream? = null
    var budgetLowSent = false
}

class SupportTicket(val code: String, val idem: String, val deviceHash: String, val expiresAt: Long, val uploadTag: String) {
    var reports = 0
}

class Checkout(val ref: String, val accountId: String, val addon: String?, val expiresAt: Long) {
    /** Payment never completes here; only test code may set this. */
    var paid = false
}

class Conversation(val ctx: String, val deviceHash: String) {
    /** When each turn was answered. */
    val turnsAt = ArrayList<Long>()
    /** The actions its turns proposed, by action id. */
    val actions = HashMap<String, JsonObject>()
    /** The confirm tokens of its proposals that the server carries out, with when each expires. */
    val tokens = HashMap<String, Long>()
}

// --- JSON helpers ------------------------------------------------------------------------------

fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull

fun JsonObject.long(key: String): Long? = (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull

fun JsonObject.bool(key: String): Boolean = (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull ?: false

fun JsonObject.strings(key: String): List<String> =
    (this[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content } ?: emptyList()

fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject

fun day(at: Long): Long = at / 86400

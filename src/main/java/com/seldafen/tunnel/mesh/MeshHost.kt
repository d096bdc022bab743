package com.seldafen.tunnel.mesh

import com.seldafen.core.log.EventKind
import com.seldafen.core.log.LogEvent
import com.seldafen.core.wire.ReasonCode
import java.util.Base64
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicReference
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import timber.log.Timber

/**
 * Runs the mesh [core] on the owner [loop] and dispatches the actions it
 * produces to the platform ([transports], [sink]).
 *
 * Owner-loop contract: [start], [input], [attach]/[detach]/[fleet],
 * [requestReportHeader] and [close] may be called from any thread — each
 * posts onto [loop]; [feed], [drain] and [dispatch] run on it only. The
 * [snapshot] and the settings are also read from other threads, so they
 * are published through a volatile field and an atomic container guarded
 * by a shared lock.
 */
class MeshHost(
    private val core: MeshCore,
    private val loop: OwnerLoop,
    private val transports: MeshTransports,
    private val sink: MeshSink,
    private val meshIdHex: String,
    private val blocking: Executor,
    private val clock: () -> Long = System::currentTimeMillis,
    private val refreshPath: () -> Boolean = { false },
) {
    /** Latest projected snapshot, readable without posting anything. */
    @Volatile
    var snapshot: MeshSnapshot? = null
        private set

    private var sync: SyncConn? = null
    private var syncGen = 0
    private var syncUp = false

    // Written on the loop, read from other threads; the lock lets
    // [awaitSettings] wait for it.
    private val lastSettings = AtomicReference<MeshNetSettings?>()
    private val settingsLock = Object()

    private var draining = false
    private var closed = false

    // Clock time at the sync link's first down; 0 while it's up.
    private var downSince = 0L

    /** Hooks the core's ready signal to a drain and posts the initial drain. */
    fun start() {
        // The ready signal may fire on any thread, so it only posts a drain.
        core.setReady { loop.post { drain() } }
        loop.post { drain() }
    }

    /** Posts a JSON input to the core. Safe from any thread. */
    fun input(json: String) {
        loop.post { feed(json) }
    }

    /**
     * Attaches the tunnel and sends the fleet hops and session. Waits up to
     * [OWNER_WAIT_MS]; returns false on timeout.
     */
    fun attach(tunnel: Any, fleet: FleetSession?): Boolean =
        loop.runAndWait(OWNER_WAIT_MS) {
            if (closed) return@runAndWait
            // A refused attach is logged; the fleet frames are still sent.
            runCatching { core.attach(tunnel) }.onFailure {
                Timber.tag("NE").w("[NET] mesh: attach refused err=%s", it.javaClass.simpleName)
            }
            // Hops go before the session.
            feed(fleetHopsJson(fleet?.hops ?: emptyList()))
            // With no fleet, hops are sent as an empty list followed by the explicit "none"
            // session frame.
            feed(if (fleet == null) FLEET_SESSION_NONE else fleetJson(fleet))
        }

    /** Sends updated fleet hops and session without waiting. */
    fun fleet(fleet: FleetSession?) {
        loop.post {
            if (closed) return@post
            // Hops before the session, as in [attach].
            feed(fleetHopsJson(fleet?.hops ?: emptyList()))
            feed(if (fleet == null) FLEET_SESSION_NONE else fleetJson(fleet))
        }
    }

    /** Detaches the tunnel from the core; waits up to [OWNER_WAIT_MS]. */
    fun detach(): Boolean =
        loop.runAndWait(OWNER_WAIT_MS) { if (!closed) core.attach(null) }

    /**
     * Asks the core for the report header, delivered to
     * [MeshSink.reportHeader]. Waits up to [REPORT_WAIT_MS].
     */
    fun requestReportHeader(): Boolean =
        loop.runAndWait(REPORT_WAIT_MS) { feed("{\"k\":\"report_header\"}") }

    /**
     * Blocks up to [timeoutMs] until settings with an IPv4 address have been
     * handed over, then returns the latest settings (null or without an
     * address when the deadline passes).
     *
     * Called off the loop; woken by [dispatch]'s notify.
     */
    fun awaitSettings(timeoutMs: Long): MeshNetSettings? {
        val deadlineMs = clock() + timeoutMs
        synchronized(settingsLock) {
            while (lastSettings.get()?.addr4 == null) {
                val remaining = deadlineMs - clock()
                if (remaining <= 0) break
                // A spurious or early wake goes round the loop and waits only the time left. For
                // example, with a 2000 ms timeout and a wake at 500 ms with no address, it waits
                // 1500 ms more. Because of the check above, remaining is always at least 1 here,
                // since wait(0) would block with no limit.
                settingsLock.wait(remaining)
            }
        }
        return lastSettings.get()
    }

    /** The settings seen so far, if any. */
    val settings: MeshNetSettings?
        get() = lastSettings.get()

    /**
     * Dispatches the core's remaining actions, ends the sync socket, closes
     * the core and quits the loop. Idempotent. Called from any thread.
     */
    fun close() {
        loop.runAndWait(OWNER_WAIT_MS) {
            if (closed) return@runAndWait
            closed = true
            // The ready hook is cleared first so the core cannot post new drains while the
            // remaining actions are flushed below.
            core.setReady(null)
            core.attach(null)
            // These actions run with closed already true, so any feed they make, and a sync_dial,
            // return at once.
            while (true) {
                val action = core.poll() ?: break
                dispatch(action)
            }
            sync?.close()
            sync = null
            core.close()
        }
        // The loop is quit even when the wait above timed out.
        loop.quit()
    }

    // Owner thread only.

    private fun feed(json: String) {
        if (closed) return
        if (!core.handle(json, clock())) {
            Timber.tag("NE").d("[NET] mesh: input refused")
            refusedAccept(json)?.let(sink::reply)
        }
        // Actions fed from inside a dispatch are not drained here; the outer drain keeps polling
        // until the core is empty, so it picks them up without recursing.
        if (!draining) drain()
    }

    // The error reply for an `invite_accept` the core refused; null for any
    // other input. `re` is read as a number.
    private fun refusedAccept(inputJson: String): MeshReply? {
        val v = runCatching { json.parseToJsonElement(inputJson).jsonObject }.getOrNull() ?: return null
        if (v["k"]?.jsonPrimitive?.contentOrNull != "invite_accept") return null
        // An invite_accept without a numeric re gets no error reply.
        val re = v["re"]?.jsonPrimitive?.intOrNull ?: return null
        return MeshReply.Error(ReasonCode.CP_INVITE_INVALID.id, null, re)
    }

    private fun drain() {
        // The flag stops a feed made during dispatch from starting a nested drain; the finally
        // resets it even if a dispatch throws, so later drains are not blocked.
        if (closed || draining) return
        draining = true
        try {
            var json: String? = core.poll()
            while (json != null) {
                dispatch(json)
                json = core.poll()
            }
        } finally {
            draining = false
        }
        if (closed) return
        // The tick feeds the core, and that feed drains again, so the wake timer is re-armed after
        // every drain until close.
        loop.arm(core.nextWake()) { feed("{\"k\":\"tick\"}") }
    }

    private fun dispatch(actionJson: String) {
        val obj = runCatching { json.parseToJsonElement(actionJson).jsonObject }.getOrNull() ?: return
        val kind = obj.contentOf("k")
        if (kind == null) {
            Timber.tag("NE").d("[NET] mesh: unknown action")
            return
        }
        when (kind) {
            "sync_dial" -> dialSync()
            "sync_close" -> closeSync()
            // The core's frame is sent verbatim.
            "socket_send" -> {
                val frame = obj["frame"]
                if (frame != null) {
                    val live = sync
                    if (live == null || !live.send(frame.toString())) {
                        // A frame for a closed or missing socket is dropped,
                        // not answered.
                        Timber.tag("NE").d("[NET] mesh: sync send dropped")
                    }
                }
            }
            "dns_via_host" -> {
                val id = obj["id"]?.jsonPrimitive?.intOrNull ?: return
                // A missing or malformed query fails inside runCatching, and the action is
                // dropped.
                val query = runCatching { Base64.getDecoder().decode(obj.contentOf("query")) }.getOrNull() ?: return
                blocking.execute {
                    // On failure or a null answer the core gets no dns_host_answer for this id.
                    val answer = runCatching { transports.dnsViaHost(query) }.getOrNull() ?: return@execute
                    val encoded = Base64.getEncoder().encodeToString(answer)
                    // Base64 output contains no quotes or backslashes, so interpolating it yields
                    // valid JSON. The answer is posted back because feed runs only on the loop.
                    loop.post { feed("""{"k":"dns_host_answer","id":$id,"answer":"$encoded"}""") }
                }
            }
            "resolve" -> {
                val hostId = obj.contentOf("host_id") ?: return
                val name = obj.contentOf("name") ?: return
                resolve(hostId, name)
            }
            "ui" -> {
                val snapshot = obj["snapshot"]
                if (snapshot != null) {
                    MeshWire.snapshot(snapshot.toString())?.let {
                        this.snapshot = it
                        sink.ui(it)
                    }
                }
            }
            "notice" -> {
                val event = obj["event"] as? JsonObject
                if (event != null) MeshEvent.parse(event)?.let(sink::notice)
            }
            "removed" -> {
                Timber.tag("NE").i("[NET] mesh: this device was removed")
                sink.removed()
            }
            "answer" -> {
                // A frame that is missing or is not an object drops the action.
                val frame = obj["frame"]?.takeIf { it is JsonObject }?.jsonObject ?: return
                MeshReply.parse(frame)?.let(sink::reply)
            }
            "report_header" -> {
                // Forward only the header's generated_at and mesh fields.
                val keep = JsonObject(obj.filterKeys { it == "generated_at" || it == "mesh" })
                sink.reportHeader(keep)
            }
            "settings" -> {
                // Publish the settings and wake [awaitSettings].
                MeshWire.settings(actionJson)?.let { settings ->
                    synchronized(settingsLock) {
                        lastSettings.set(settings)
                        settingsLock.notifyAll()
                    }
                    // The sink is called after the lock is released.
                    sink.settings(settings)
                }
            }
            "event" -> {
                // Log every top-level primitive field except the "k"
                // discriminant; non-primitive values are dropped.
                val fields = buildMap {
                    // For a JsonNull value, its content is the text null.
                    for ((key, value) in obj) if (value is JsonPrimitive && key != "k") put(key, value.content)
                }
                Timber.tag("NE").i(LogEvent.record(EventKind.MESH, clock(), fields).render())
            }
            "renew" -> sink.renew()
            "meet_open" -> {
                // Every opened meeting is answered as closed right away.
                obj["conn"]?.jsonPrimitive?.intOrNull?.let { conn ->
                    feed("""{"k":"meet_closed","conn":$conn}""")
                }
            }
            else -> Timber.tag("NE").d("[NET] mesh: unknown action")
        }
    }

    private fun JsonObject.contentOf(key: String): String? = this[key]?.jsonPrimitive?.contentOrNull

    // Redials a fresh socket, superseding any previous one; callbacks from
    // older generations are ignored.
    private fun dialSync() {
        if (closed) return
        sync?.close()
        sync = null
        syncUp = false
        // Every forget or redial bumps the generation, so callbacks captured by an earlier socket
        // fail the gen check and are ignored.
        val gen = ++syncGen
        Timber.tag("NE").i("[NET] mesh: dialling the sync socket")
        sync = transports.openSync(
            meshIdHex,
            object : SyncListener {
                override fun onOpen() {
                    loop.post {
                        if (gen != syncGen || closed) return@post
                        syncUp = true
                        linkEdge(up = true, unreachable = false)
                        feed("""{"k":"socket_opened"}""")
                    }
                }

                override fun onText(text: String) {
                    loop.post {
                        if (gen != syncGen || closed) return@post
                        // Oversized or non-object frames are dropped.
                        val frame = if (text.length <= MAX_FRAME_CHARS) {
                            runCatching { json.parseToJsonElement(text) }.getOrNull() as? JsonObject
                        } else {
                            null
                        }
                        if (frame == null) {
                            Timber.tag("NE").d("[NET] mesh: sync frame dropped")
                            return@post
                        }
                        // Every frame goes to the core.
                        feed(
                            buildJsonObject {
                                put("k", "socket_frame")
                                put("frame", frame)
                            }.toString(),
                        )
                        // Membership and meet candidates also go straight to
                        // the sink.
                        MeshReply.membership(frame)?.let(sink::membership)
                        MeshReply.meetCandidates(frame)?.let(sink::meetHosts)
                    }
                }

                override fun onClosed() {
                    loop.post {
                        if (gen != syncGen || closed) return@post
                        Timber.tag("NE").i("[NET] mesh: sync socket closed")
                        // A socket that never opened counts as unreachable.
                        val wasUp = syncUp
                        forgetSync(unreachable = !wasUp)
                        feed("""{"k":"socket_closed"}""")
                        // A socket that never opened asks for a fresh path
                        // check.
                        if (!wasUp) refreshPath()
                    }
                }
            },
        )
    }

    private fun closeSync() {
        // forgetSync bumps the generation, so this socket's own onClosed is ignored and the core
        // gets no socket_closed for a close it asked for.
        sync?.close()
        forgetSync(unreachable = false)
    }

    // Forgets the socket and reports the link down. [unreachable] marks a
    // socket that never opened.
    internal fun forgetSync(unreachable: Boolean) {
        sync = null
        syncUp = false
        ++syncGen
        linkEdge(up = false, unreachable = unreachable)
    }

    // Reports the link state to the sink; logs only up/down transitions.
    private fun linkEdge(up: Boolean, unreachable: Boolean) {
        val now = clock()
        if (up) {
            Timber.tag("NE").i("[NET] mesh: sync up downMs=%d", if (downSince == 0L) 0L else now - downSince)
            downSince = 0
        } else if (downSince == 0L) {
            downSince = now
            Timber.tag("NE").i("[NET] mesh: sync down reachable=%b", !unreachable)
        }
        // The sink gets every call, including repeated downs that are not logged.
        sink.syncLink(up, unreachable)
    }

    private fun fleetHopsJson(endpoints: List<String>) =
        buildJsonObject {
            put("k", "fleet_hops")
            put("endpoints", JsonArray(endpoints.map(::JsonPrimitive)))
        }.toString()

    private fun fleetJson(f: FleetSession) =
        buildJsonObject {
            put("k", "fleet_session")
            f.innerV4?.let { put("inner_v4", it) }
            f.innerV6?.let { put("inner_v6", it) }
            put("dns", JsonArray(f.dns.map(::JsonPrimitive)))
        }.toString()

    // Resolves [name] on [blocking] and posts the addresses back to the core
    // as `resolved`; any failure answers an empty `addrs`.
    private fun resolve(hostId: String, name: String) {
        blocking.execute {
            val addrs = runCatching { transports.resolve(name) }
                .getOrNull().orEmpty().mapNotNull { it.hostAddress }
            val out = buildJsonObject {
                put("k", "resolved")
                put("host_id", hostId)
                put("addrs", JsonArray(addrs.map(::JsonPrimitive)))
            }
            // Posted back because the core is fed only on the loop.
            loop.post { feed(out.toString()) }
        }
    }

    companion object {
        internal val json = Json { ignoreUnknownKeys = true }
        private const val TAG = "NE"

        /** The frame sent when there is no fleet session. */
        private const val FLEET_SESSION_NONE = "{\"k\":\"fleet_session_none\"}"

        const val OWNER_WAIT_MS = 3000L
        const val REPORT_WAIT_MS = 1000L

        // Longest sync frame, in chars, that is parsed at all.
        const val MAX_FRAME_CHARS = 64 * 1024
    }
}

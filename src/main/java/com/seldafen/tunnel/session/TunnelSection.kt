package com.seldafen.tunnel.session

import com.seldafen.jni.FvpnTunnel
import com.seldafen.jni.QLinkInput
import com.seldafen.tunnel.identity.LaneS
import com.seldafen.tunnel.qlink.QLinkTruth
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import timber.log.Timber

/**
 * The seam between the tunnel process and the door.
 *
 * The outside feeds inputs into the door through the entry points below and acts on the effects
 * it polls out: the presented facts as [QLinkTruth], a blob to persist, a replan to perform, a
 * name to resolve, a session report to post, and the extras a connect reads back.
 *
 * @param door the door this section drives.
 * @param owner the thread that owns [door]; its every call arrives through there.
 * @param host the platform side that carries out the door's effects.
 */
class TunnelSection(
    private val door: TunnelDoor,
    private val owner: Owner,
    private val host: Host,
    /**
     * Runs name lookups, which may block, off the [owner] thread.
     */
    private val resolvers: ExecutorService = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "fvpn-qlink-dns").apply { isDaemon = true }
    },
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) {
    /**
     * The platform side that carries out the door's effects.
     */
    interface Host {
        /**
         * Post a Lane S session observation.
         *
         * @param sid the session's id.
         * @param authorization the authorization header to send.
         * @param body the exact signed document.
         * @param answered called with the status of the answer.
         */
        fun sessionReport(sid: String, authorization: String, body: ByteArray, answered: (Int) -> Unit)

        /**
         * Whether [wallet] is the wallet in use; when false the report is not sent and is
         * answered with status 0.
         */
        fun laneSWallet(wallet: String): Boolean

        /**
         * Act on a replan the door decided on.
         */
        fun replan(reason: String, capsAdd: List<String>, exitPubkey: String)

        /**
         * Keep a blob the door handed out for safekeeping.
         */
        fun persist(key: String, blob: String)

        /**
         * The facts of a session, for the connection state that displays them.
         */
        fun truth(truth: QLinkTruth)

        /**
         * Resolve [host] to addresses; runs on the resolver pool, so it may block.
         */
        fun resolve(host: String): List<String>
    }

    /** Set by [close]; once true, every further call is a no-op. */
    @Volatile
    private var closed = false

    /** Cancels the pending wake timer, if one is out. */
    private var cancelWake: (() -> Unit)? = null

    /** Filled by a `connect_extras` effect while [prepareConnect] drains. */
    private var extras: ConnectExtras? = null

    // The ready callback may fire on any thread, so it only posts a drain to the owner rather than
    // draining in place.
    init {
        owner.post {
            door.setReady {
                owner.post(::drain)
            }
        }
    }

    /**
     * Asks the door to prepare a connect.
     *
     * Returns the extras it produced, or null when it refused, produced none, or the call failed.
     */
    fun prepareConnect(): ConnectExtras? = call {
        // Cleared first so that only a `connect_extras` effect from this drain can be returned.
        extras = null
        if (door.handle("""{"k":"prepare_connect"}""")) {
            drain()
        } else {
            Timber.tag(TAG).e("qlink: prepare_connect refused")
        }
        // Reset after reading so a later drain's extras are not handed to the next caller.
        extras.also { extras = null }
    }

    /**
     * The session's start.
     *
     * Attaches [tunnel] and, when there is a hop input, feeds the network fact and the hop input.
     * false means the exit was refused; the tunnel is then attached again and runs on the plain
     * document.
     *
     * @param tunnel the established tunnel to chain onto.
     * @param hopInput the hop input, or null when there is none.
     * @param network the `network_change` input.
     */
    fun start(tunnel: FvpnTunnel, hopInput: String?, network: String): Boolean = call {
        // Short-circuits: a failed attach skips both inputs, and a refused network fact skips the
        // hop input.
        val ok = runCatching { door.attach(tunnel) }.isSuccess && (
            hopInput == null ||
                door.handle(network) && door.handle(hopInput)
            )
        if (!ok) {
            Timber.tag(TAG)
                .e("qlink: the session's exit was refused -- running it on the plain document")
            // Only after inputs were fed is the tunnel attached again, to run it on the plain
            // document.
            if (hopInput != null) {
                runCatching { door.attach(tunnel) }
            }
        }
        // Drains on success and failure alike, since a refusal may still have queued effects.
        drain()
        ok
    } ?: false

    /** The tunnel is gone. */
    fun detach() {
        call {
            runCatching { door.attach(null) }
            drain()
        }
    }

    /**
     * Feeds a network input into the door.
     */
    fun network(input: String) = post {
        if (!door.handle(input)) {
            Timber.tag(TAG).w("qlink: network input refused")
        }
        drain()
    }

    /** Passes the settings to the door. */
    fun config(autoSwitch: Boolean, alwaysTwo: Boolean) = post {
        val line = buildJsonObject {
            put("k", "config")
            put("auto_switch", autoSwitch)
            put("always_two", alwaysTwo)
        }.toString()
        if (!door.handle(line)) {
            Timber.tag(TAG).w("qlink: config refused")
        }
        drain()
    }

    /**
     * Passes the platform, the build and the optional evidence policy to the door.
     */
    fun policy(platform: String, build: Int, evidencePolicy: JsonObject?) = post {
        val line = buildJsonObject {
            put("k", "policy")
            put("platform", platform)
            put("build", build)
            if (evidencePolicy != null) put("evidence_policy", evidencePolicy)
        }.toString()
        door.handle(line)
    }

    /**
     * Feeds the answer to a replan into the door.
     */
    fun replanAnswer(input: String) = post {
        if (!door.handle(input)) {
            Timber.tag(TAG).w("qlink: replan input refused")
        }
        drain()
    }

    /**
     * Feeds the answer to a connect into the door.
     */
    fun connectAnswer(input: String) = post {
        if (!door.handle(input)) {
            Timber.tag(TAG).w("qlink: connect_answer refused")
        }
        drain()
    }

    /** Disarm; a second close is a no-op. */
    fun close() {
        call {
            closed = true
            cancelWake?.invoke()
            runCatching { door.setReady(null) }
            runCatching { door.attach(null) }
        }
        resolvers.shutdownNow()
    }

    /**
     * Handles every effect the door has queued, then replaces the wake timer with one for the
     * door's next wake.
     */
    private fun drain() {
        if (closed) return
        while (true) {
            // Stops at the first null or failing poll; the queue may then hold effects for the
            // next drain.
            val line = runCatching { door.poll() }.getOrNull() ?: break
            // A malformed effect is logged and skipped, so one bad line does not stop the rest
            // from being handled.
            runCatching { dispatch(json.parseToJsonElement(line).jsonObject) }
                .onFailure {
                    Timber.tag(TAG)
                        .w("qlink: an effect did not parse err=%s", it.javaClass.simpleName)
                }
        }
        // At most one wake timer is ever pending; the old one is cancelled before any new one is
        // set.
        cancelWake?.invoke()
        cancelWake = null
        val wake = door.nextWake() ?: return
        // A wake already in the past fires at once: wake 900 with now 1000 gives 0 ms, wake 1500
        // gives 500 ms.
        cancelWake = owner.postDelayed(
            (wake - nowMs()).coerceAtLeast(0L),
        ) {
            // Cleared before the drain so that drain does not cancel this timer, which has already
            // fired.
            cancelWake = null
            if (!closed) {
                door.handle("""{"k":"tick"}""")
                drain()
            }
        }
    }

    /**
     * Carries out one effect, chosen by its `k` kind; unknown kinds are ignored.
     */
    private fun dispatch(effect: JsonObject) {
        when (effect["k"]?.jsonPrimitive?.content) {
            "truth" -> {
                QLinkTruth.parse(effect)?.let { host.truth(it) }
            }
            "persist" -> host.persist(
                effect.getValue("key").jsonPrimitive.content,
                effect.getValue("blob").jsonPrimitive.content,
            )
            "sessobs_post" -> {
                // A body that is not valid Base64 drops the effect, and the door gets no answer
                // for it.
                val body = runCatching {
                    Base64.getDecoder().decode(effect.getValue("body").jsonPrimitive.content)
                }.getOrNull() ?: return
                val wallet = effect["wallet"]?.jsonPrimitive?.contentOrNull
                if (wallet != null && !host.laneSWallet(wallet)) {
                    // Answered through a post, so the door receives status 0 after this drain has
                    // finished.
                    post {
                        door.handle(LaneS.sessobsAnswered(0))
                        drain()
                    }
                    return
                }
                host.sessionReport(
                    effect.getValue("sid").jsonPrimitive.content,
                    effect.getValue("authorization").jsonPrimitive.content,
                    body,
                ) { status ->
                    post {
                        door.handle(LaneS.sessobsAnswered(status))
                        drain()
                    }
                }
            }
            "replan" -> host.replan(
                effect.getValue("reason").jsonPrimitive.content,
                effect["caps_add"]?.jsonArray?.map { it.jsonPrimitive.content }
                    ?: emptyList(),
                effect.getValue("exit_pubkey").jsonPrimitive.content,
            )
            "connect_extras" -> {
                extras = ConnectExtras(
                    caps = effect.getValue("caps").jsonArray.map { it.jsonPrimitive.content },
                    meetEph = effect.getValue("meet_eph").jsonPrimitive.content,
                )
            }
            "resolve" -> {
                // A missing or non-numeric `req` drops the effect, since the answer could not be
                // matched.
                val req = effect.getValue("req").jsonPrimitive.longOrNull ?: return
                val host = effect.getValue("host").jsonPrimitive.content
                // After [close], `shutdownNow` makes `execute` throw; that is caught and the
                // lookup is dropped.
                runCatching {
                    resolvers.execute {
                        // `this.host` is the [Host]; the local `host` is the name to look up. A
                        // failed lookup answers with an empty list.
                        val ips = runCatching { this.host.resolve(host) }
                            .getOrElse { emptyList() }
                        post {
                            door.handle(QLinkInput.resolved(req, ips))
                            drain()
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs [block] on the [owner] thread and returns its result; null when closed, when the
     * block failed, or when it did not finish within [WAIT_MS].
     */
    private fun <T> call(block: () -> T): T? {
        if (closed) return null
        // Already on the owner thread: runs inline, because posting and then waiting would
        // deadlock.
        if (owner.isCurrent()) {
            val result = runCatching(block)
            result.onFailure {
                Timber.tag(TAG)
                    .e("qlink: a door call failed err=%s", it.javaClass.simpleName)
            }
            return result.getOrNull()
        }
        // The latch publishes [result] to this thread; on timeout the block may still run later,
        // and its result is dropped.
        var result: Result<T>? = null
        val latch = CountDownLatch(1)
        owner.post {
            result = runCatching(block)
            latch.countDown()
        }
        // Waits at most 10 s; a slow owner yields null, not a block.
        if (!latch.await(WAIT_MS, TimeUnit.MILLISECONDS)) return null
        val r = result ?: return null
        r.onFailure {
            Timber.tag(TAG)
                .e("qlink: a door call failed err=%s", it.javaClass.simpleName)
        }
        return r.getOrNull()
    }

    /** A fire-and-forget; the close is tested once more on the owner's thread. */
    private fun post(block: () -> Unit) {
        runCatching {
            // Tested again here because [close] may run between posting and running the block.
            owner.post { if (!closed) block() }
        }
    }

    /**
     * What a connect reads back from the door.
     *
     * @param caps the capabilities for the meet.
     * @param meetEph the meet's ephemeral key.
     */
    class ConnectExtras(val caps: List<String>, val meetEph: String)

    companion object {
        private const val TAG = "NE"

        /** How long a call waits for the owner's thread before it gives up. */
        private const val WAIT_MS = 10_000L

        /** Parses the door's effects, ignoring unknown keys. */
        private val json = Json { ignoreUnknownKeys = true }
    }
}

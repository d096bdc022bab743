package com.seldafen.tunnel.net

import com.seldafen.core.wire.ReasonCode
import com.seldafen.jni.FvpnxHost
import com.seldafen.tunnel.identity.ConnectRungsResult
import com.seldafen.tunnel.identity.EngineObservation
import com.seldafen.tunnel.identity.EngineReachState
import com.seldafen.tunnel.identity.Placement
import com.seldafen.tunnel.identity.VerifiedCatalog
import java.security.SecureRandom
import java.util.Arrays
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import timber.log.Timber

/**
 * Drives the native net core through one [door]: it relays calls and events and answers the
 * core's `netEdgesDue` by sending the request [edgesRequest] builds. Tunnel↔driver coupling is
 * [routeHints] and whatever the [scheduleWake] sink arms.
 *
 * Logs carry only the tag, status words, codes and exception class names.
 */
class NetDriver(
    /** Persisted state; its restored snapshot goes into the config at open. */
    private val store: NetStore,
    /** Arms the wake the core asks for. */
    private val schedule: (Long) -> Unit,
    /** Builds the request relayed for `netEdgesDue`; null skips it. */
    private val edgesRequest: suspend () -> NetRequest?,
    /** The trust list passed into the core config. */
    private val trust: String,
    /** Reads the last persisted verified catalog and its country; null when nothing is stored. */
    private val bootstrap: (suspend () -> Pair<VerifiedCatalog, String>?)? = null,
    private val clock: () -> Long = System::currentTimeMillis,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val seed: Long = SecureRandom().nextLong(),
    openDoor: (configJson: String, host: FvpnxHost) -> NetDoor,
) : FvpnxHost, AutoCloseable {

    /** The door to the core; null when it could not be opened or after close. */
    @Volatile
    internal var door: NetDoor? = null

    /** Guards [handlers] and [early]; handlers run outside it. */
    private val lock = Any()
    private val handlers = HashMap<Long, (NetEvent) -> Unit>()
    private val early = HashMap<Long, MutableList<NetEvent>>()

    /**
     * Stays Checking until the core reports reach.
     */
    private val _reach = MutableStateFlow<EngineReachState>(EngineReachState.Checking)
    internal val reach: StateFlow<EngineReachState> = _reach.asStateFlow()

    /** Content hash of the catalog document adopted last. */
    private val lastAdoptedCatalogKey = AtomicLong(0L)

    /** The last `queue_report` call id; a refusal seen by an older call reads as replaced. */
    private val latestReport = AtomicLong(0L)

    fun routeHints(on: Boolean) {
        door?.call(encodeRouteHints(on))
    }

    /** Whether a door is open. */
    val usable: Boolean get() = door != null

    // -- one-shot calls -----------------------------------------------------------------

    /** One request through the door. Suspends for the answer, or throws [NetFailure] with a
     *  code. Without a deadline the wait is capped at [MAX_CALL_MILLIS], plus slack. */
    suspend fun send(request: NetRequest, deadlineAt: Long? = null): NetResponse {
        val d = door ?: throw NetFailure(INTERNAL)
        val verdict = CompletableDeferred<NetEvent>()
        val id = d.call(encodeSend(request, deadlineAt))
        // Ids at or below zero are treated as a refused call.
        if (id <= 0L) throw NetFailure(INTERNAL)
        calls.incrementAndGet()
        register(id) { ev ->
            if (ev is NetEvent.Completed || ev is NetEvent.Failed) verdict.complete(ev)
        }
        try {
            // Example: deadlineAt 30 s ahead gives 30000 + 10000 = 40000 ms; a deadline already
            // past gives 10000 ms; no deadline gives 120000 + 10000 = 130000 ms.
            val timeoutMs = (deadlineAt?.minus(clock()) ?: MAX_CALL_MILLIS)
                .coerceIn(0, MAX_CALL_MILLIS) + SEND_SLACK_MILLIS
            when (val ev = withTimeoutOrNull(timeoutMs) { verdict.await() }) {
                is NetEvent.Completed -> return ev.response
                is NetEvent.Failed -> {
                    Timber.tag(TAG).i("net: call failed code=%s", ev.code)
                    throw NetFailure(ev.code)
                }
                else -> throw NetFailure(INTERNAL)
            }
        } finally {
            unregister(id)
            // A call left without an answer is cancelled in the core.
            if (!verdict.isCompleted) runCatching { d.cancel(id) }
        }
    }

    /** The catalog fetch through the core. [epochs] asks for epochs too; [cached] is the cached
     *  value sent along. */
    @Throws(NetFailure::class)
    suspend fun catalogFetch(epochs: Boolean, cached: Long?): CatalogAnswer {
        val d = door ?: throw NetFailure(INTERNAL)
        val verdict = CompletableDeferred<NetEvent>()
        val id = d.call(encodeCatalogFetch(epochs, cached))
        if (id <= 0L) throw NetFailure(INTERNAL)
        calls.incrementAndGet()
        register(id) { ev ->
            if (ev is NetEvent.Catalog || ev is NetEvent.Failed) verdict.complete(ev)
        }
        try {
            // Fixed wait: 15000 + 10000 = 25000 ms.
            when (val ev = withTimeoutOrNull(CATALOG_FETCH_MILLIS + SEND_SLACK_MILLIS) { verdict.await() }) {
                is NetEvent.Catalog -> return ev.answer
                is NetEvent.Failed -> {
                    Timber.tag(TAG).i("net: catalog fetch failed code=%s", ev.code)
                    throw NetFailure(ev.code)
                }
                else -> throw NetFailure(INTERNAL)
            }
        } finally {
            unregister(id)
            if (!verdict.isCompleted) runCatching { d.cancel(id) }
        }
    }

    /** The connect rungs resolved by the core; throws [NetFailure] when none arrive. */
    @Throws(NetFailure::class)
    suspend fun connectRungs(): ConnectRungsResult {
        val ev = ask("{\"kind\":\"connect_rungs\"}", PLACEMENT_TIMEOUT_MILLIS)
        return (ev as? NetEvent.Rungs)?.result ?: throw NetFailure(INTERNAL)
    }

    /** The placement for [locale]; throws [NetFailure] when none arrives. */
    suspend fun placement(locale: String): Placement {
        val ev = ask(encodePlacement(locale), PLACEMENT_TIMEOUT_MILLIS)
        return (ev as? NetEvent.PlacementAnswer)?.placement ?: throw NetFailure(INTERNAL)
    }

    @Throws(NetFailure::class)
    private suspend fun ask(json: String, timeoutMs: Long): NetEvent? {
        val d = door ?: throw NetFailure(INTERNAL)
        val verdict = CompletableDeferred<NetEvent>()
        val id = d.call(json)
        if (id <= 0L) throw NetFailure(INTERNAL)
        // The first event of any kind for this id settles the call; callers turn a wrong kind or a
        // timeout into a NetFailure.
        register(id) { ev -> verdict.complete(ev) }
        try {
            // Null when nothing arrives within timeoutMs.
            return withTimeoutOrNull(timeoutMs) { verdict.await() }
        } finally {
            unregister(id)
        }
    }

    // -- the report flow ----------------------------------------------------------------

    fun reportBlinded(tickets: Int, nowSec: Long): List<String> =
        reportMint.take(tickets, nowSec) ?: emptyList()

    fun reportMinted(key: String?, sigs: List<String>) {
        // Pending blinded tokens are discarded before the signatures go to the core.
        reportMint.clear()
        door?.call(encodeReportMinted(key, sigs))
    }

    /** Queues a report in the core and waits up to [waitMillis] for it to be sent, refused or
     *  replaced; [ReportOutcome.PENDING] when the wait runs out. */
    @Throws(NetFailure::class)
    suspend fun queueReport(
        code: String,
        request: NetRequest,
        expiresAtMs: Long,
        waitMillis: Long,
    ): ReportOutcome {
        val d = door ?: throw NetFailure(INTERNAL)
        // Unlimited, so the handler's trySend never drops a state while the wait runs; after the
        // close below, late states are discarded.
        val states = Channel<String>(Channel.UNLIMITED)
        val id = d.call(encodeQueueReport(code, request, expiresAtMs))
        if (id <= 0L) throw NetFailure(INTERNAL)
        // Set before registering; a later queueReport overwrites it, so this call's refusal then
        // reads as REPLACED.
        latestReport.set(id)
        register(id) { ev ->
            if (ev is NetEvent.Report) states.trySend(ev.state)
        }
        try {
            return withTimeoutOrNull(waitMillis) {
                var outcome: ReportOutcome? = null
                while (outcome == null) {
                    // Only "queued" keeps waiting; "sent" ends with SENT, and any other state ends
                    // as refused or replaced.
                    outcome = when (states.receive()) {
                        "queued" -> null
                        "sent" -> ReportOutcome.SENT
                        else -> if (latestReport.get() == id)
                            ReportOutcome.REFUSED else ReportOutcome.REPLACED
                    }
                }
                outcome
            } ?: ReportOutcome.PENDING
        } finally {
            unregister(id)
            states.close()
        }
    }

    /** The stored report credential awaiting retry, or null when none arrives within
     *  [waitMillis]. */
    suspend fun pendingReport(waitMillis: Long): String? {
        val d = door ?: return null
        val verdict = CompletableDeferred<String?>()
        val id = d.call("{\"kind\":\"report_pending\"}")
        if (id <= 0L) return null
        register(id) { ev -> if (ev is NetEvent.ReportPending) verdict.complete(ev.credential) }
        try {
            return withTimeoutOrNull(waitMillis) { verdict.await() }
        } finally {
            unregister(id)
        }
    }

    // -- streams ------------------------------------------------------------------------

    /** Opens a stream through the door; a 101 answer keeps it open. Null when there is no door
     *  or the call is refused. */
    fun startStream(
        request: NetRequest,
        deadlineAt: Long?,
        listener: NetStreamListener,
    ): NetStream? {
        val d = door ?: return null
        val etype = d.call(encodeSend(request, deadlineAt))
        if (etype <= 0L) return null
        var upgraded = false
        var ended = false
        streamsOpened.incrementAndGet()
        fun endOnce() {
            // The ended flag is guarded by the driver's monitor, so onEnded runs at most once per
            // stream even when answer, end and close race.
            val alreadyEnded = synchronized(this@NetDriver) {
                val prior = ended
                ended = true
                prior
            }
            if (!alreadyEnded) {
                streamsEnded.incrementAndGet()
                listener.onEnded(upgraded)
            }
        }
        register(etype) { ev ->
            when (ev) {
                is NetEvent.Completed -> {
                    // 101 keeps the stream open; any other answer ends it.
                    upgraded = ev.response.status == 101
                    listener.onAnswer(ev.response.status)
                    if (!upgraded) endOnce()
                }
                is NetEvent.Frame -> listener.onFrame(ev.bytes)
                is NetEvent.StreamEnded, is NetEvent.Failed -> endOnce()
                else -> {}
            }
        }
        // Closing from the caller marks the stream ended and counts it once, but does not call
        // listener.onEnded.
        val stream = NetStream {
            val alreadyEnded = synchronized(this@NetDriver) {
                val prior = ended
                ended = true
                prior
            }
            if (!alreadyEnded) streamsEnded.incrementAndGet()
            unregister(etype)
            runCatching { d.cancel(etype) }
        }
        stream.send = { bytes ->
            // Frames after the end are dropped.
            val liveStream = synchronized(this@NetDriver) { !ended }
            if (liveStream) runCatching { d.send(etype, bytes) }
        }
        return stream
    }

    // -- engine bridge ------------------------------------------------------------------

    /** Forwards an engine observation to the core; skipped under a dev config. */
    internal fun observe(observation: EngineObservation) {
        if (devConfigInstalled()) return
        // Non-null only when a bootstrap reader was given; observations then wait for the catalog
        // adoption on the single-threaded serial dispatcher.
        val start = booted
        if (start == null) {
            door?.observe(encodeObservation(observation))
        } else {
            // Bootstrap adoption goes first; the wait runs off the caller's thread.
            scope.launch(serial) {
                start.join()
                door?.observe(encodeObservation(observation))
            }
        }
    }

    /** Hands a signed catalog to the core. */
    fun catalogAdopted(doc: ByteArray, sig: ByteArray, cc: String) {
        // The key is recorded even when no door is open.
        lastAdoptedCatalogKey.set(Arrays.hashCode(doc).toLong())
        door?.call(encodeCatalogAdopted(doc, sig, cc))
    }

    /** Adopts [catalog] unless the same document was adopted last. */
    fun ensureAdopted(catalog: VerifiedCatalog, cc: String) {
        val key = Arrays.hashCode(catalog.document).toLong()
        // getAndSet records the new key even when it matches; documents with equal Arrays.hashCode
        // values count as the same and are not sent again.
        if (lastAdoptedCatalogKey.getAndSet(key) != key) {
            catalogAdopted(catalog.document, catalog.signature, cc)
        }
    }

    // -- lifecycle ----------------------------------------------------------------------

    /** Closes the door once; later calls do nothing. */
    override fun close() {
        val d = door ?: return
        // Clearing door first makes later calls throw or return null instead of reaching the
        // closed door.
        door = null
        reportMint.clear()
        d.close()
    }

    fun poke() = Unit

    // -- the event sink -----------------------------------------------------------------

    override fun onEvent(json: String) {
        // Undecodable event text is dropped without a log.
        val ev = try {
            decodeNetEvent(json)
        } catch (e: Exception) {
            null
        } ?: return
        when (ev) {
            is NetEvent.Reach -> {
                _reach.value = ev.state
                Timber.tag(TAG).i("net: reach %s", reachWord(ev.state))
            }
            // The edge request is built and sent on scope, off the core's callback thread.
            NetEvent.EdgesDue -> scope.launch { answerEdgesDue() }
            is NetEvent.ReportBlind -> {
                reportMint.store(ev.blinded, ev.expiresAt)
                Timber.tag(TAG).i("net: report_blind n=%d", ev.blinded.size)
            }
            else -> deliver(ev)
        }
    }

    override fun store(key: String, sensitive: Boolean, bytes: ByteArray) {
        store.write(key, bytes)
    }

    override fun scheduleWake(atMs: Long) {
        schedule.invoke(atMs)
    }

    private suspend fun answerEdgesDue() {
        // No edge relay under a dev config.
        if (devConfigInstalled()) return
        val d = door ?: return
        val request = try {
            edgesRequest()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        } ?: return
        val etype = d.call(encodeSend(request, clock() + EDGES_DEADLINE_MILLIS))
        if (etype <= 0L) return
        // Nobody waits for the answer; the registration is dropped once the call settles.
        register(etype) { ev ->
            when (ev) {
                is NetEvent.Completed, is NetEvent.Failed -> unregister(etype)
                else -> {}
            }
        }
    }

    // -- call registry --------------------------------------------------------------------

    private fun register(etype: Long, handler: (NetEvent) -> Unit) {
        // Events can reach the core's callback before the call id is known here; they wait in
        // early, and registering replays that backlog to the new handler in arrival order, outside
        // the lock.
        val backlog = synchronized(lock) {
            handlers[etype] = handler
            early.remove(etype)
        } ?: return
        backlog.forEach(handler)
    }

    private fun unregister(etype: Long) = synchronized(lock) {
        handlers.remove(etype)
        early.remove(etype)
    }

    // -- internals --------------------------------------------------------------------------

    /** Serializes bootstrap adoption and the observations that wait for it. */
    private val serial = Dispatchers.IO.limitedParallelism(1)

    /** Blinded report tokens from the core, handed out by [reportBlinded]. */
    private val reportMint = ReportMint()

    private fun unavailable(e: Throwable): NetDoor? {
        Timber.tag(TAG).w("net: driver_unavailable cause=%s", e.javaClass.simpleName)
        return null
    }

    private fun deliver(ev: NetEvent) {
        // Events that carry no call id are dropped.
        val etype = ev.answers() ?: return
        // Handlers run outside the lock; events for unknown calls wait in [early], which is
        // cleared once it holds MAX_EARLY calls.
        val handler = synchronized(lock) {
            handlers[etype] ?: run {
                // When 64 unclaimed calls are buffered the whole map is dropped, so an event for a
                // call not yet registered can be lost; that call then waits out its timeout.
                if (early.size >= MAX_EARLY) early.clear()
                early.getOrPut(etype) { ArrayList() }.add(ev)
                null
            }
        }
        // A throwing handler is logged and does not propagate into the core's callback.
        handler?.let {
            try {
                it(ev)
            } catch (e: Exception) {
                Timber.tag(TAG).w("net: a handler failed err=%s", e.javaClass.simpleName)
            }
        }
    }

    private fun reachWord(r: EngineReachState): String = when (r) {
        EngineReachState.Checking -> "checking"
        EngineReachState.Offline -> "offline"
        is EngineReachState.Ready -> "ready kind=${r.kind}"
        is EngineReachState.Failed -> "failed code=${r.code}"
    }

    // -- counters ---------------------------------------------------------------------------

    val calls = AtomicLong()
    val streamsOpened = AtomicLong()
    val streamsEnded = AtomicLong()

    /**
     * Properties declared above are already set here; booted is still null, so observations
     * arriving while the door opens go straight to the core.
     */
    init {
        door = try {
            openDoor(netConfig(store.restored(), seed, trust), this)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            unavailable(e)
        } catch (e: LinkageError) {
            unavailable(e)
        }
        // Report routing is switched on as soon as the door opens.
        door?.call(encodeRouteReports(true))
    }

    /** Adopts the persisted catalog once at start; null without [bootstrap]. */
    private val booted: Job? = bootstrap?.let { read ->
        scope.launch(serial) {
            try {
                read()?.let { (catalog, cc) -> ensureAdopted(catalog, cc) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed read leaves the catalog unadopted.
            }
        }
    }

    private companion object {
        const val TAG = "NE"
        const val PLACEMENT_TIMEOUT_MILLIS = 5_000L
        const val CATALOG_FETCH_MILLIS = 15_000L
        const val EDGES_DEADLINE_MILLIS = 20_000L
        const val SEND_SLACK_MILLIS = 10_000L
        /** The per-call wait ceiling. */
        const val MAX_CALL_MILLIS = 120_000L
        /**
         * Number of distinct call ids that may hold unclaimed events before early is cleared.
         */
        const val MAX_EARLY = 64
        val INTERNAL = ReasonCode.CP_INTERNAL.id
    }
}

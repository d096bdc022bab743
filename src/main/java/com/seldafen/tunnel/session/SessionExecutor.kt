package com.seldafen.tunnel.session

import com.seldafen.core.wire.ReasonCode
import com.seldafen.tunnel.service.ProviderFailure
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

/**
 * The OS shell under the session machine behind [door]. It runs on [owner]:
 * verbs are fed to the machine one at a time, its messages are read back, and
 * the OS half of each effect runs in [io]. Device effects run one at a time
 * under [serial]; every effect that is asked answers with one verb via [send].
 */
internal class SessionExecutor(
    private val door: SessionDoor,
    private val os: SessionOs,
    private val sink: SessionSink,
    private val owner: Owner,
    private val io: CoroutineDispatcher,
    private val serial: Mutex = Mutex(),
    private val afterTick: () -> Unit = {},
) {

    // SupervisorJob keeps one failed ask from cancelling the others.
    private val scope = CoroutineScope(SupervisorJob() + io)

    private val inbox = ArrayDeque<String>()

    private var pumping = false

    /**
     * The in-flight tear-down asks.
     */
    private val pending = AtomicInteger()

    /**
     * Set once the session is shut; verbs are dropped from then on.
     */
    private var closed = false

    internal val slots = Slots()

    private val connect = SessionConnect(os, slots)

    private var last: Snap? = null

    private val device = SessionDevice(os, os, slots)

    private var cancelWake: (() -> Unit)? = null

    /**
     * The tunnel posture.
     */
    val posture get() = device.posture

    /**
     * The last snapshot the machine reported.
     */
    val snap: Snap?
        get() = last

    /**
     * The attempt of the installed slot, if any.
     */
    val installedAttempt: Int?
        get() = slots.installed?.attempt

    fun send(verb: String) {
        owner.post { enqueue(verb) }
    }

    /**
     * Pumps the machine on [owner] without a new verb.
     */
    fun onReady() {
        owner.post { enqueue(null) }
    }

    /**
     * Verbs that arrived after close and were dropped.
     */
    var droppedAfterClose = 0
        private set

    fun enqueue(verb: String?) {
        if (closed) {
            if (verb != null) {
                droppedAfterClose++
                Timber.tag(TAG).w("session: a verb after close was dropped n=%d", droppedAfterClose)
            }
            return
        }
        verb?.let { inbox.addLast(it) }
        // A nested enqueue, from a sink or machine call made while pumping, only queues its verb.
        // The outer loop below picks it up, so the machine is never entered twice.
        if (pumping) return
        pumping = true
        try {
            do {
                // A verb or message handled in this pass may have shut the session, so the check
                // repeats each round.
                if (closed) break
                val v = inbox.removeFirstOrNull()
                if (v != null && !door.handle(v)) {
                    Timber.tag(TAG).w("session: the section refused a verb")
                }
                // Drains even when no verb was taken, which is how onReady pumps the machine with
                // a null verb.
                drain()
            } while (inbox.isNotEmpty())
        } finally {
            pumping = false
        }
        // Runs after each pump, because the snapshot and the machine's next wake may have changed.
        schedule()
    }

    private fun drain() {
        while (!closed) {
            // A poll that throws is treated as the end of the messages.
            val e = try {
                door.poll()
            } catch (t: Throwable) {
                null
            } ?: break
            when (val m = SessionWire.parse(e)) {
                is SessionMessage.Fx -> perform(m.effect)
                is SessionMessage.SnapMsg -> {
                    last = m.snap
                    sink.snap(m.snap, m.screen)
                }
                is SessionMessage.Allowance -> sink.allowance(m.pressure, m.cut)
                is SessionMessage.Verdict -> sink.verdict(m.raw, m.latched, m.layer, m.confidence, m.notes)
                is SessionMessage.Ring -> sink.ring(m.kind, m.values)
                is SessionMessage.StartRefused -> sink.startRefused(m.code)
                SessionMessage.DiscardRecord -> os.discardRecord()
                // A message that does not parse is skipped; the reads go on.
                null -> Timber.tag(TAG).w("session: a message this build does not read")
            }
        }
        // The sink is flushed once per drain, after every message has been read.
        sink.flush()
    }

    internal fun perform(fx: SessionEffect) {
        when (fx) {
            is SessionEffect.Block -> ask(fx.id) { serial.withLock { device.block(fx.posture) to null } }

            is SessionEffect.ApplyTun -> ask(fx.id) { serial.withLock { device.applyTun(fx.attempt) to null } }

            is SessionEffect.StartDevice -> ask(fx.id) { serial.withLock { startDevice(fx.attempt) } }

            is SessionEffect.SetDevice -> ask(fx.id) { serial.withLock { device.setDevice(fx.change) to null } }

            is SessionEffect.Teardown -> {
                // Counted on the owner before the launch, so teardownsPending includes a tear-down
                // whose coroutine has not started yet.
                pending.incrementAndGet()
                ask(fx.id) {
                    serial.withLock { device.teardown(fx.keepBlock, fx.devicesOnly) to null }
                }.invokeOnCompletion {
                    // The decrement runs when the ask's job completes, so a tear-down that throws,
                    // is cancelled, is skipped or never starts still leaves the count.
                    pending.decrementAndGet()
                }
            }

            is SessionEffect.HandOff -> ask(fx.id) { SessionAnswer.Declined to null }

            is SessionEffect.Connect -> {
                // Recorded on the owner before the launch, so isNewest follows the order the
                // connects were asked in.
                slots.asked(fx.attempt)
                // Connects do not take [serial].
                ask(fx.id, SessionConnect.RefusalFrom.CONNECT) { connect(fx) to null }
            }

            is SessionEffect.MintSpare ->
                ask(fx.id, SessionConnect.RefusalFrom.ISSUE) { connect.mintSpare() to null }

            is SessionEffect.Replan -> ask(fx.id) { replan() to null }

            SessionEffect.Probe -> {
                // The probe's result and failure are dropped, and no answer is sent.
                scope.launch {
                    runCatching { os.probe() }
                }
            }

            // Nothing to carry out here.
            SessionEffect.Reassert -> Unit

            is SessionEffect.Persist -> when (val item = fx.item) {
                is PersistItem.Record -> os.writeRecord(item.bytes)
                is PersistItem.Memory -> scope.launch { os.putMemory(item.blob) }
                is PersistItem.Improve -> scope.launch { os.putImprove(item.blob) }
            }

            is SessionEffect.Notify -> sink.notify(fx.code)
        }
    }

    /**
     * Connects, and tells the sink when a user's switch was refused while a
     * tunnel is installed and this attempt is still the newest.
     */
    private suspend fun connect(fx: SessionEffect.Connect): SessionAnswer {
        val answer = connect.connect(fx.attempt, fx.ask)
        if (answer is SessionAnswer.Refused && fx.ask.cause == Cause.USER &&
            slots.installed != null && slots.isNewest(fx.attempt)
        ) {
            sink.switchRefused(answer.code)
        }
        return answer
    }

    /**
     * Starts the device and tells the sink what the outcome means for the
     * installed tunnel and for a user's switch.
     */
    private suspend fun startDevice(attempt: Int): Pair<SessionAnswer, Install?> {
        // Read before the start, so the sink learns whether this start replaced an installed
        // tunnel.
        val before = slots.installed
        val slot = slots.get(attempt)
        val result = device.startDevice(attempt)
        when (val answer = result.first) {
            SessionAnswer.Done, SessionAnswer.Plain -> {
                slots.installed?.let { sink.installed(it.location, before != null) }
                sink.switchRefused(null)
            }
            is SessionAnswer.Failed ->
                if (slot?.ask?.cause == Cause.USER && slots.installed != null) sink.switchRefused(answer.code)
            is SessionAnswer.SwappedBroken ->
                if (slot?.ask?.cause == Cause.USER) sink.switchRefused(answer.code)
            else -> Unit
        }
        return result
    }

    private suspend fun replan(): SessionAnswer =
        try {
            os.replan()
            SessionAnswer.Done
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            SessionAnswer.Failed(ProviderFailure.of(e).reasonCode)
        }

    private fun ask(
        id: Int,
        refusal: SessionConnect.RefusalFrom? = null,
        body: suspend () -> Pair<SessionAnswer, Install?>,
    ): Job {
        // A failure is a refusal when the ask names where refusals come from.
        fun failed(from: SessionConnect.RefusalFrom?, code: ReasonCode): SessionAnswer =
            if (from == null) SessionAnswer.Failed(code) else SessionAnswer.Refused(code, null, from.word, false)

        return scope.launch {
            // Once the OS is destroyed, the body is skipped. Plain effects answer Done. Connects
            // and issues answer a refusal with CP_UNREACHABLE.
            val (answer, install) = if (os.destroyed) {
                (if (refusal == null) SessionAnswer.Done else failed(refusal, ReasonCode.CP_UNREACHABLE)) to null
            } else {
                try {
                    body()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Timber.tag(TAG).e("session: an ask failed err=%s", e::class.java.simpleName)
                    failed(refusal, ProviderFailure.of(e).reasonCode) to null
                }
            }
            // The answer goes back through send, so it reaches the machine on the owner thread
            // like any other verb.
            send(SessionVerbs.answer(id, answer, install))
        }
    }

    private fun schedule() {
        cancelWake?.invoke()
        cancelWake = null
        if (closed) return
        val now = System.currentTimeMillis()
        // True only when a snapshot exists and reports idle as false. With no snapshot yet, no
        // tick is scheduled.
        val idle = last?.idle == false
        val due = door.nextWake()
        // Picks the nearer wake. With the tick on and a wake due in 300 ms, the delay is 300. A
        // wake already past gives 0. With neither, no wake is set.
        val delay = listOfNotNull(
            if (idle) TICK_MS else null,
            due?.let { (it - now).coerceAtLeast(0L) },
        ).minOrNull() ?: return
        // The tick carries the CP failure taken from the OS since the last one.
        cancelWake = owner.postDelayed(delay) {
            cancelWake = null
            // The CP failure is taken from the OS when the tick fires, so each failure rides on
            // one tick.
            enqueue(SessionVerbs.tick(os.takeCpFailed()))
            // The tick verb may have shut the session, and then afterTick is skipped.
            if (!closed) {
                try {
                    afterTick()
                } catch (e: Throwable) {
                    Timber.tag(TAG).w("session: a tick chore failed err=%s", e::class.java.simpleName)
                }
            }
        }
    }

    /**
     * The tear-downs still in flight.
     */
    val teardownsPending: Int
        get() = pending.get()

    /**
     * Waits until no tear-down is in flight, for at most [TEARDOWN_WAIT_MS].
     */
    suspend fun awaitTeardowns() {
        // Polls every 20 ms for at most 2000 ms, which is about 100 polls. It returns quietly if
        // tear-downs are still in flight.
        var waited = 0L
        while (pending.get() > 0 && waited < TEARDOWN_WAIT_MS) {
            delay(TEARDOWN_POLL_MS)
            waited += TEARDOWN_POLL_MS
        }
    }

    /**
     * Stops the tunnel, closes every slot's descriptor and releases the OS.
     */
    fun releaseOs() {
        os.stopTunnel(false)
        slots.uninstall()
        // Only non-negative descriptors are closed.
        slots.dropAll {
            if (it.fd >= 0) os.closeFd(it.fd)
        }
        os.closeBlocking()
    }

    /**
     * Shuts the session on the owner thread.
     */
    fun close() {
        if (owner.isCurrent()) {
            shut()
        } else {
            owner.post { shut() }
        }
    }

    private fun shut() {
        if (closed) return
        // Set first, so verbs that arrive while shutting are dropped.
        closed = true
        val unfed = inbox.size
        inbox.clear()
        cancelWake?.invoke()
        cancelWake = null
        // Cancels the asks still in flight, and their answers are never sent.
        scope.cancel()
        if (unfed > 0) Timber.tag(TAG).w("session: closed with %d verbs unfed", unfed)
    }

    companion object {
        const val TAG = "NE"
        const val TEARDOWN_POLL_MS = 20L
        const val TEARDOWN_WAIT_MS = 2000L
        const val TICK_MS = 1000L
    }
}

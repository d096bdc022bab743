package com.seldafen.tunnel.identity

import com.seldafen.tunnel.door.RefillEvent
import com.seldafen.tunnel.door.RefillOutcome
import com.seldafen.tunnel.door.RefillState
import com.seldafen.tunnel.door.Registry
import com.seldafen.tunnel.service.RefillRow
import com.seldafen.tunnel.service.TunnelStore
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

/**
 * The device half of the jittered ticket refill: the shared automaton
 * ([Registry.refillStep]) plus scheduling, against the persisted
 * [TunnelStore.refillRow].
 *
 * Every event persists the row's new state under a process-wide [Mutex],
 * then moves the refill alarm ([wake]) when the due changed. Events raised
 * inside the worker ([tick], [failed]) also re-arm a still pending due
 * that did not change.
 *
 * [connect] announces "the extension woke" and records its time even when
 * the automaton leaves the state alone. [minted] just clears the failure
 * streak.
 */
class RefillSchedule(
    private val store: TunnelStore,
    /** Programs the refill alarm at `due`.
     * `insideWorker` is [apply]'s flag. */
    private val wake: (due: Long?, now: Long, insideWorker: Boolean) -> Unit,
    private val clock: () -> Long = { System.currentTimeMillis() / 1000 },
    private val step: (RefillState, RefillEvent, Long, Long?) -> RefillOutcome? =
        Registry::refillStep,
    /** The jitter window, in seconds from now, for newly scheduled dues.
     * Injected so tests pin both ends of the draw. */
    private val window: () -> LongRange? = { RefillWindowLab.current() },
    private val random: Random = Random.Default,
) {
    /** A session spend happened. */
    suspend fun spend(sessionExpiresAt: Long?) {
        apply(sessionExpiresAt, insideWorker = false) { RefillEvent.Spend }
    }

    /** "The extension woke"; [clock] stamps the connect time. */
    suspend fun connect() {
        apply(null, insideWorker = false) { RefillEvent.Connect }
    }

    /** A mint trigger with the live spare count. */
    suspend fun start(liveSpares: Int, sessionExpiresAt: Long?) {
        apply(sessionExpiresAt, insideWorker = false) { RefillEvent.Start(liveSpares) }
    }

    /** The worker's pre-mint live re-check. @return `true` → mint a
     * ticket. */
    suspend fun tick(liveSpares: Int): Boolean =
        apply(null, insideWorker = true) { RefillEvent.Tick(liveSpares) }

    /** A refill failed with a deferral — rate limit (`retryAfterSecs`)
     * or a blocked wave (`nextTicketAt`): increments the failure streak
     * and defers. */
    suspend fun failed(retryAfterSecs: Long? = null, nextTicketAt: Long? = null) {
        apply(null, insideWorker = true) {
            RefillEvent.Failed(it.failures, retryAfterSecs, nextTicketAt)
        }
    }

    /** A ticket minted: clears the failure streak (no due change). */
    suspend fun minted() {
        lock.withLock {
            val row = store.refillRow()
            // Writes only when a streak exists, so a mint with no prior failure leaves the row
            // untouched.
            if (row.failures != 0) store.setRefillRow(row.copy(failures = 0))
        }
    }

    private suspend fun apply(
        sessionExpiresAt: Long?,
        insideWorker: Boolean,
        event: (RefillRow) -> RefillEvent,
    ): Boolean = lock.withLock {
        val row = store.refillRow()
        // The event is built from the row read under the lock, so Failed carries the streak as
        // stored, before the increment below.
        val ev = event(row)
        val before = RefillState(row.due, row.deferred, row.lastConnectAt)
        val now = clock()
        // A null [sessionExpiresAt] reuses the stored session end.
        val session = sessionExpiresAt ?: row.sessionExpiresAt
        // A null outcome means no state change. Nothing else is written and no alarm is moved, and
        // tick() reports no mint.
        val out = step(before, ev, now, session) ?: run {
            // No state change: a connect still records its time.
            if (ev is RefillEvent.Connect)
                store.setRefillRow(row.copy(lastConnectAt = now))
            return@withLock false
        }

        // A newly scheduled due is drawn uniformly from the jitter window
        // and anchored at the clock; an unchanged due is kept as is.
        val window = out.state.due?.takeIf { it != before.due }?.let { this.window() }
        // nextLong's upper bound is exclusive, so last + 1 makes the window inclusive at both
        // ends. With window 60..300 and now = 1000, the new due falls in 1060..1300.
        val jittered = if (window != null)
            out.state.copy(
                due = now + random.nextLong(window.first, window.last + 1)
            ) else out.state

        // Failed is the only event that raises the streak. Others keep it as stored, and only
        // minted() resets it.
        val failures = if (ev is RefillEvent.Failed) row.failures + 1 else row.failures
        // Skips the store write when state, streak and session are all unchanged.
        if (jittered != before || failures != row.failures || session != row.sessionExpiresAt)
            store.setRefillRow(
                RefillRow(
                    jittered.due, jittered.deferred, jittered.lastConnectAt,
                    failures, session,
                )
            )
        // Re-arm when the due moved; inside the worker a pending due is
        // re-armed even when unchanged.
        if (jittered.due != before.due || (insideWorker && jittered.due != null))
            wake(jittered.due, now, insideWorker)
        // Only tick() returns this flag. The other events discard it.
        out.mint
    }

    // The lock lives in the companion, so all instances in the process share it, not just one
    // schedule.
    private companion object {
        /** Every refill event reads the row and writes it back, so
         * concurrent events are serialized to keep the writes ordered. */
        val lock = Mutex()
    }
}

/**
 * One scheduled refill pass: asks [schedule] whether a refill is due (passing
 * whether the ring is still stocked), then mints into the ring and stamps the
 * outcome. Failures are stamped on [schedule] too; a local throttle passes its
 * minimum wait, rounded up to whole seconds. Returns true only when a mint
 * completed.
 */
suspend fun scheduledRefillOnce(
    schedule: RefillSchedule,
    needsMint: suspend () -> Boolean,
    ring: suspend () -> VoucherStore.Ring?,
    mint: suspend (VoucherStore.Ring?) -> Unit,
): Boolean {
    val stocked =
        try {
            !needsMint()
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the coroutine is not caught as an ordinary failure and
            // stamped on the schedule.
            throw e
        } catch (e: Exception) {
            Timber.w("identity: voucher refill failed err=%s", e.javaClass.simpleName)
            schedule.failed()
            return false
        }
    if (!schedule.tick(if (stocked) 1 else 0)) return false
    try {
        mint(ring())
        schedule.minted()
    } catch (e: CancellationException) {
        throw e
    } catch (e: ThrottledException) {
        Timber.i("identity: voucher refill throttled locally")
        // Rounds the wait up to whole seconds, so the retry never comes too early: 1500 ms gives 2
        // s, 1000 ms gives 1 s, and 0 ms gives 0 s.
        schedule.failed((e.minWaitMs + 999) / 1000)
        return false
    } catch (e: Exception) {
        Timber.w("identity: voucher refill failed err=%s", e.javaClass.simpleName)
        schedule.failed()
        return false
    }
    return true
}

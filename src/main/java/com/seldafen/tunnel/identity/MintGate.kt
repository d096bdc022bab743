package com.seldafen.tunnel.identity

import com.seldafen.core.log.EventKind
import com.seldafen.core.log.LogEvent
import com.seldafen.tunnel.service.ProviderFailure
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import timber.log.Timber

/**
 * Single-flight ticket mint: every caller of [run] awaits the one in-flight
 * mint instead of starting its own, and once that mint settles the next call
 * starts a fresh one.
 *
 * [run] always owns its mint on the gate's own scope, so a caller that is
 * cancelled abandons only its own await, never the mint.
 *
 * EVERY mint is recorded: one line per attempt, ok or failed, with `reason`
 * taken from [ProviderFailure.ofMint] (null on the happy path). By default the
 * line is a [LogEvent] written through `Timber`.
 */
class MintGate<T>(
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val record: (fields: Map<String, String>) -> Unit = { fields ->
        Timber.i(LogEvent.record(EventKind.TICKET_MINT, System.currentTimeMillis(), fields).render())
    },
) {
    // Guarded by this gate's monitor; non-null only while a mint is unsettled.
    private var current: Deferred<T>? = null

    suspend fun run(work: suspend () -> T): T {
        val deferred = synchronized(this) {
            // LAZY start, then start() after assignment, so the body can never clear `current`
            // before it holds this mint.
            current ?: scope.async(start = CoroutineStart.LAZY) {
                try {
                    recorded(work)
                } finally {
                    // Cleared under the same lock, so a settled or failed mint is never handed to
                    // a later caller.
                    @Suppress("AssignedValueIsNeverRead") // read in `run`'s synchronized block
                    synchronized(this@MintGate) { current = null }
                }
            }.also {
                current = it
                it.start()
            }
        }
        // Awaited outside the lock; a failed mint rethrows to every waiting caller.
        return deferred.await()
    }

    // Records the outcome of one mint. Catches Exception, not just
    // cancellation, so a failed mint still gets its line before rethrowing.
    private suspend fun recorded(work: suspend () -> T): T {
        val result = try {
            work()
        } catch (e: Exception) {
            // CancellationException is an Exception, so a cancelled mint also gets a failed line.
            record(mintFields(ProviderFailure.ofMint(e).reasonCode))
            throw e
        }
        record(mintFields(null))
        return result
    }
}

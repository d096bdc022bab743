package com.seldafen.app.paywall

import com.seldafen.app.account.Entitlement

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull

/** The money→code fresh-snapshot rule and the paywall router's open/close
 *  decision, as pure seams. */
internal object MoneyCodeRouting {

    /** The routing-time refresh: skipped when [current] was refreshed
     *  within [FRESH_FOR_SECONDS]; bounded by [TIMEOUT_MS]; the held
     *  snapshot is the fallback on timeout. */
    suspend fun refreshed(
        current: Entitlement,
        nowEpochSeconds: Long = System.currentTimeMillis() / 1000,
        refresh: suspend () -> Entitlement,
    ): Entitlement {
        // A null timestamp means never refreshed, so the refresh always runs. Example: checked
        // 100, now 104 is fresh; now 105 refreshes.
        val checked = current.lastSuccessEpochSeconds
        if (checked != null && nowEpochSeconds - checked < FRESH_FOR_SECONDS) {
            return current
        }
        // Null only comes from the 3-second timeout; exceptions thrown by refresh still propagate.
        return withTimeoutOrNull(TIMEOUT_MS) { refresh() } ?: current
    }

    /** The router opens when the entitlement is known and an upsell reason
     *  exists; for [Upsell.Reason.TicketsSpent] an entitled snapshot keeps
     *  it shut. */
    fun routerOpens(entitlement: Entitlement, reason: Upsell.Reason?): Boolean {
        if (!entitlement.isKnown || reason == null) return false
        return when (reason) {
            // Only entitled == true keeps it shut; a null snapshot opens.
            Upsell.Reason.TicketsSpent -> entitlement.snapshot?.entitled != true
            else -> true
        }
    }

    /** Single-flight for in-flight fetches: a caller that arrives while a
     *  request is active gets the same [Deferred]; once it is no longer
     *  active, the next call starts a new one. */
    class SingleFlight<T>(private val scope: CoroutineScope, private val work: suspend () -> T) {
        private var current: Deferred<T>? = null

        fun join(): Deferred<T> = synchronized(this) {
            // Completed or cancelled deferreds are dropped; the lock stops two concurrent callers
            // from both starting work.
            current?.takeIf { it.isActive }?.let { return@synchronized it }
            return@synchronized scope.async { work() }
                .also { deferred -> current = deferred }
        }
    }

    private const val FRESH_FOR_SECONDS = 5L
    private const val TIMEOUT_MS = 3_000L
}

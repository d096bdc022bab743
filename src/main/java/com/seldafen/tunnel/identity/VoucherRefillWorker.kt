package com.seldafen.tunnel.identity

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.seldafen.core.wire.Tier
import com.seldafen.tunnel.service.TunnelStore
import com.seldafen.tunnel.service.sharedTunnelDataStore
import java.util.concurrent.CancellationException
import timber.log.Timber

/**
 * Warm the voucher-wallet pool. Returns `true` if `mint` was actually
 * invoked and completed, `false` otherwise.
 *
 * @param nowEpochSeconds now, in seconds — passed to [needsMint].
 * @param lastConnectAttemptAt the last connect-attempt marker, or `null`
 *   if no connect has started. Non-null short-circuits the prewarm.
 */
public suspend fun prewarmOnce(
    nowEpochSeconds: Long,
    lastConnectAttemptAt: Long?,
    needsMint: suspend (Long) -> Boolean,
    mint: suspend () -> Unit,
): Boolean {
    if (lastConnectAttemptAt != null) return false
    return try {
        // Errors thrown by needsMint are caught below as well and also yield false.
        if (!needsMint(nowEpochSeconds)) return false
        Timber.i("identity: prewarm mint")
        mint()
        true
    } catch (e: CancellationException) {
        // Rethrow cancellation so a cancelled coroutine stops instead of being logged as a failed
        // mint.
        throw e
    } catch (e: Exception) {
        Timber.w("identity: prewarm mint failed err=%s", e::class.java.simpleName)
        false
    }
}

/**
 * The executor for the voucher refill alarm armed by [RefillSchedule]: each
 * run performs one scheduled refill check and lets the planner arm the next one.
 */
class VoucherRefillWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        scheduledRefill(applicationContext, TunnelIdentity.of(applicationContext))
        return Result.success()
    }

    companion object {
        internal const val UNIQUE_WORK_NAME = "fvpn_tunnel_identity_voucher_refill"

        /** A planner with persistence from the tunnel store and alarms through [RefillWake]. */
        private fun reducer(context: Context): RefillSchedule = RefillSchedule(
            store = TunnelStore(sharedTunnelDataStore(context)),
            wake = { wake, atSeconds, flag ->
                RefillWake.move(context, wake, atSeconds, flag)
            },
        )

        /**
         * One refill check for the last location's ring, minting at the
         * entitled tier (or [Tier.FREE] without an entitlement).
         */
        private suspend fun scheduledRefill(
            context: Context,
            identity: TunnelIdentity,
        ) {
            // Epoch seconds. Each lambda below calls this again, so every check sees the current
            // time rather than the run's start time.
            fun now(): Long = System.currentTimeMillis() / 1000

            val store = TunnelStore(sharedTunnelDataStore(context))
            // A missing entitlement mints at Tier.FREE instead of failing the run.
            val tier = store.entitlement()?.mintTier ?: Tier.FREE
            val location = store.lastLocation()
            val reducer = reducer(context)
            scheduledRefillOnce(
                reducer,
                { identity.needsMint(location, now()) },
                { identity.vouchers.ring(location, now()) },
                { ring -> identity.mint(tier, ring) },
            )
        }

        /**
         * Tell the planner a session was spent and arm the next alarm, passing
         * whether a mint is currently unneeded.
         */
        suspend fun onSpend(context: Context, identity: TunnelIdentity, sessionExpiresAt: Long) = arming {
            val reducer = reducer(context)
            // The spend is recorded before start, so the next alarm is armed after the planner has
            // seen this session.
            reducer.spend(sessionExpiresAt)
            val location = TunnelStore(sharedTunnelDataStore(context)).lastLocation()
            // The live spare count is 1 when no mint is currently needed, else 0. The time is taken
            // in seconds, like sessionExpiresAt.
            reducer.start(if (identity.needsMint(location, System.currentTimeMillis() / 1000)) 0 else 1, sessionExpiresAt)
        }

        /** Let the planner re-arm on connect. */
        suspend fun onConnect(context: Context) = arming { reducer(context).connect() }

        /**
         * Runs an arming step; failures other than cancellation are logged and
         * not propagated to the caller.
         */
        private suspend fun arming(block: suspend () -> Unit) {
            try {
                block()
            } catch (err: CancellationException) {
                // Rethrown before the generic catch below, which would otherwise swallow it, so
                // coroutine cancellation still reaches the caller.
                throw err
            } catch (err: Exception) {
                // Only the exception's class name is logged, not its message.
                Timber.w("identity: refill arming failed err=%s", err.javaClass.simpleName)
            }
        }
    }
}

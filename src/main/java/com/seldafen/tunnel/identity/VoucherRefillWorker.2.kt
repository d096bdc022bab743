package com.seldafen.tunnel.identity

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.seldafen.core.wire.Tier
import com.seldafen.tunnel.service.TunnelStore
import com.seldafen.tunnel.service.sharedTunnelDataStore
import timber.log.Timber
import java.util.concurrent.CancellationException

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
            reducer.scheduledRefillOnce(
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
            // The flag is the inverse of needsMint: true means no mint is currently needed. The
            // time is taken in seconds, like sessionExpiresAt.
            reducer.start(!identity.needsMint(location, System.currentTimeMillis() / 1000), sessionExpiresAt)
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

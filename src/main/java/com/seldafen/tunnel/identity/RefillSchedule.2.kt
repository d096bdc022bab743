package com.seldafen.tunnel.identity

import java.util.concurrent.CancellationException

import timber.log.Timber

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
    ring: suspend () -> VoucherStore.Ring,
    mint: suspend (VoucherStore.Ring) -> Unit,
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
    if (!schedule.tick(stocked)) return false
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

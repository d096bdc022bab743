package com.seldafen.tunnel.identity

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

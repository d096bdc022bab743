package com.seldafen.tunnel.session

import com.seldafen.core.wire.Voucher
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Runs [rest], then stands the engine down ([behindEngine]) and runs
 * [wipe], both in a [NonCancellable] context. This happens whether
 * [rest] returned or threw. If [rest] threw, its throwable is rethrown
 * after the wipe.
 */
suspend fun wipeAfterRest(rest: suspend () -> Unit, behindEngine: suspend () -> Unit, wipe: suspend () -> Unit) {
    try {
        rest()
    } catch (e: Throwable) {
        // Catching Throwable includes CancellationException, and NonCancellable lets this
        // suspending cleanup still run after the coroutine is cancelled.
        withContext(NonCancellable) {
            behindEngine()
            wipe()
        }
        // Rethrown unchanged, so a failure or cancellation still reaches the caller after the
        // wipe.
        throw e
    }
    // This sits outside the try, so a throw from this cleanup is not caught and the cleanup does
    // not run a second time.
    withContext(NonCancellable) {
        behindEngine()
        wipe()
    }
}

/**
 * Whether a revoke takes the dialled key. It is false only when no slot
 * is owned and the installed voucher has a public key equal to the
 * dialled one.
 */
fun revokeTakesKey(owned: Boolean, installed: Voucher?, dialled: Voucher): Boolean =
    owned || installed?.skPub.let { it == null || !it.contentEquals(dialled.skPub) }

/**
 * The start gate: a system-initiated start is refused unless data use
 * has been accepted.
 */
fun refusesSystemStart(systemStarted: Boolean, dataUseAccepted: Boolean): Boolean =
    systemStarted && !dataUseAccepted

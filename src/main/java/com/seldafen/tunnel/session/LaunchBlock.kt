package com.seldafen.tunnel.session

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

import timber.log.Timber

/** Per-block launch helper. */
internal class LaunchBlock(
    private val block: suspend CoroutineScope.() -> Unit,
) {
    /** Run the block, isolating its throw to this one job. */
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            scope.block()
        } catch (cause: CancellationException) {
            // Cancellation is propagated rather than logged as a failure.
            throw cause
        } catch (e: Exception) {
            // Only the exception's class name is logged, and the failure is swallowed, so invoke
            // then returns normally.
            Timber.tag("NE").e("session input failed err=%s", e.javaClass.simpleName)
        }
    }
}

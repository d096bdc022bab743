package com.seldafen.app

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the current Unix time in seconds, once a second, for as long as it is
 * collected.
 */
internal suspend fun FlowCollector<Long>.emitEverySecond() {
    // Never returns; it stops only when the collecting coroutine is cancelled.
    while (true) {
        // Truncates to whole seconds, so 1999 ms gives 1.
        emit(System.currentTimeMillis() / 1000)
        delay(1000L)
    }
}

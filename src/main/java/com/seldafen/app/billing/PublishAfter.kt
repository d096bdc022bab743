package com.seldafen.app.billing

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

/**
 * Body for a delayed publish: waits [wait] milliseconds, clears the pending
 * resweep flag under the sweep lock, then refreshes ownership.
 */
internal fun BillingRepository.publishAfter(wait: Long): suspend CoroutineScope.() -> Unit = {
    delay(wait)
    sweep.withLock { resweepPending = false }
    refreshOwnership()
}

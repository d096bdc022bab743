package com.seldafen.app.billing

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import timber.log.Timber

/**
 * Exception handler for the billing scope: logs uncaught throws as warnings
 * instead of crashing.
 */
internal class BillingExceptionHandler(key: CoroutineExceptionHandler.Key) :
    AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // This only logs. The throw goes no further, so the app does not crash, and the failed
        // coroutine is not restarted.
        Timber.w(exception, "billing: uncaught throw on the billing scope")
    }
}

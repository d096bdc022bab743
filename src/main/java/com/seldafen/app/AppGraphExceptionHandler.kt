package com.seldafen.app

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

import timber.log.Timber

/**
 * Last-resort handler on the process scope: an uncaught throw there is logged
 * as a warning instead of reaching the thread's default handler.
 */
class AppGraphExceptionHandler(
    key: CoroutineExceptionHandler.Key,
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

    /**
     * Only logs at warning level; nothing is rethrown, so the failure stops here instead of
     * crashing the process.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Timber.w(exception, "AppGraph: uncaught throw on the process scope")
    }
}

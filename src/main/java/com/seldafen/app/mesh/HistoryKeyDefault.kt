package com.seldafen.app.mesh

// Default item key for the history list: no key.
object HistoryKeyDefault: Function1<Any, Nothing?> {
    /**
     * Returns null for any argument, so no history item gets a key.
     */
    override fun invoke(grant: Any): Nothing? = null
}

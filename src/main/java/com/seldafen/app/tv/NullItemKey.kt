package com.seldafen.app.tv

/** Returns null for every item. */
object NullItemKey : (Any?) -> Any? {
    /**
     * The argument is never read, so a null item is accepted too.
     */
    override fun invoke(item: Any?): Any? = null
}

package com.seldafen.app.devices

// Default content type: no type for any item.
object NullRowContentType : (Any?) -> Nothing? {

    /**
     * The argument is never read, so any item, null included, maps to null.
     */
    override fun invoke(item: Any?) = null
}

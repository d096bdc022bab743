package com.seldafen.app.devices

// Default content type: no type for any item.
object NullItemLambda1 : (Any?) -> Nothing? {

    /**
     * Returns null for every argument, including null, without reading it.
     */
    override fun invoke(item: Any?) = null
}

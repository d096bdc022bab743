package com.seldafen.app.devices

// Default content type: no type for any item.
object NullMemberContentType : (Any?) -> Nothing? {

    /**
     * Returns null for every argument, including null, without reading it.
     */
    override fun invoke(item: Any?) = null
}

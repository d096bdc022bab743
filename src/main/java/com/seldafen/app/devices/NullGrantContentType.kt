package com.seldafen.app.devices

// Default content type: no type for any item.
object NullGrantContentType : (Any?) -> Nothing? {

    /**
     * Every item yields null, which leaves all items with no content type.
     */
    override fun invoke(item: Any?) = null
}

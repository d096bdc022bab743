package com.seldafen.app.settings

/** Default content type for the picker list: every item maps to `null`. */
internal object DnsPickerNullContentType : (Any?) -> Nothing? {
    /**
     * Returning null for every item gives all rows one shared content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}

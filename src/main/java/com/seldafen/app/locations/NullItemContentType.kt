package com.seldafen.app.locations

/** Default content type: none for every item. */
object NullItemContentType : (Any) -> Any? {
    /**
     * Returning null puts every item in one content type.
     */
    override fun invoke(location: Any): Any? = null
}

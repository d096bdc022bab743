package com.seldafen.app.tv

/** Maps a list index to the content type of the item at that position. */
private class ItemContentTypeAtC(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Same index rule as ItemKeyAt, except that the content type may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

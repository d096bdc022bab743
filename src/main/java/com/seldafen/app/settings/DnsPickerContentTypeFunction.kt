package com.seldafen.app.settings

/** Maps a list index to the content type of the item at that index. */
internal class DnsPickerContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    /**
     * Same index rule as the key function: an out-of-range index throws.
     */
    override fun invoke(index: Int) = contentType(items[index])
}

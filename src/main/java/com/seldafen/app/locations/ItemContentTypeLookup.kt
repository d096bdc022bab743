package com.seldafen.app.locations

/** Maps an item index to the content type of the item at that index. */
class ItemContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Items returning equal types can share composition reuse.
     */
    override fun invoke(index: Int) = contentType(items[index])
}

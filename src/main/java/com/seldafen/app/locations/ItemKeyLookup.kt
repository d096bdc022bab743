package com.seldafen.app.locations

/** Maps an item index to the key of the item at that index. */
class ItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Keys must be unique across items, as Compose lazy lists require.
     */
    override fun invoke(index: Int) = key(items[index])
}

package com.seldafen.app.tv

/** Maps a list index to the key of the item at that position. */
private class ItemKeyAtC(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The index must be within items, and an out-of-range index throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

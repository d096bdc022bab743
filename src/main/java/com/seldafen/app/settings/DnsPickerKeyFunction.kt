package com.seldafen.app.settings

/** Maps a list index to the key of the item at that index. */
internal class DnsPickerKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {

    /**
     * The index must lie within items, or IndexOutOfBoundsException is thrown.
     */
    override fun invoke(index: Int) = key(items[index])
}

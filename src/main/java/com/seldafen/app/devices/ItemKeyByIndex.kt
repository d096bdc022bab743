/*
 * Generic form: returns the key of the item at index.
 */
package com.seldafen.app.devices

class ItemKeyByIndex<T>(
    private val key: (item: T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}

/*
 * Fetches the item at an index and hands it to the key function, returning its key.
 */
package com.seldafen.app.tv

class ItemKeyAtB(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}

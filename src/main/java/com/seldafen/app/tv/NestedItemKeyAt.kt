/*
 * Gives the key of the nested item at an index by applying the supplied function.
 */
package com.seldafen.app.tv

class NestedItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}

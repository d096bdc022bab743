/*
 * Looks up the item at an index and returns its content type from the given function.
 */
package com.seldafen.app.tv

class ItemContentTypeAtB(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * Returns the content type of the nested item at a given index, via the supplied function.
 */
package com.seldafen.app.tv

class NestedItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

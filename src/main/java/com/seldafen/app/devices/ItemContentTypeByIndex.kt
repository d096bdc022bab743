/*
 * Generic form: looks up items[index] and returns its content type.
 */
package com.seldafen.app.devices

class ItemContentTypeByIndex<T>(
    private val contentType: (item: T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}

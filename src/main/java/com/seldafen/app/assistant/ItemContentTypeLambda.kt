/*
 * Gives every list item a null content type. Reading items[item] still throws for an index out of
 * range.
 */
package com.seldafen.app.assistant

class ItemContentTypeLambda(
    private val items: List<*>,
) : Function1<Int, Any?> {
    override fun invoke(item: Int): Any? {
        items[item]
        return null
    }
}

/*
 * Adapts a key function over index and item into one that takes only the index, looking the item
 * up in items.
 */
package com.seldafen.app.assistant

class ItemKeyLambda(
    private val key: (Int, Any?) -> Any,
    private val items: List<*>,
) : Function1<Int, Any> {
    override fun invoke(item: Int): Any {
        return key.invoke(item, items[item])
    }
}

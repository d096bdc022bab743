/*
 * Turns a per-item key function into a lookup by list index.
 */
package com.seldafen.app.paywall

class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}

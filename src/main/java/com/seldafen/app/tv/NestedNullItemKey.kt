/*
 * Key function that ignores its item and always yields null.
 */
package com.seldafen.app.tv

object NestedNullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

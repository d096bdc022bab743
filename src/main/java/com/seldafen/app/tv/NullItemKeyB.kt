/*
 * Key function that disregards the item passed in and returns null every time.
 */
package com.seldafen.app.tv

object NullItemKeyB : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

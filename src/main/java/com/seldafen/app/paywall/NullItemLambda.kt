/*
 * A single shared function that ignores its item and always returns null.
 */
package com.seldafen.app.paywall

object NullItemLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}

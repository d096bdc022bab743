/*
 * Suspend action that does no work and always returns null.
 */
package com.seldafen.app.account

internal class NullAction5 : suspend () -> Any? {
    override suspend fun invoke(): Any? = null
}

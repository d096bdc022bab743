/*
 * Suspend function value that returns its Boolean argument unchanged.
 */
package com.seldafen.app.account

internal class BooleanIdentity : suspend (Boolean) -> Boolean {
    override suspend fun invoke(value: Boolean): Boolean = value
}

/*
 * Suspend action that does nothing and returns Unit when invoked.
 */
package com.seldafen.app.account

internal class NoOpAction4 : suspend () -> Unit {
    override suspend fun invoke() {
    }
}

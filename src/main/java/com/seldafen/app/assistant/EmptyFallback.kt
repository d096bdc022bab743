/*
 * Supplies a suspend provider that always returns null, for any type.
 */
package com.seldafen.app.assistant

internal class EmptyFallback<T> {
    suspend fun invoke(): T? =
        null
}

/*
 * Supplies a fixed context envelope for the view-model's default context builder.
 */
package com.seldafen.app.assistant

internal class AskContextFallback {
    suspend fun invoke(): AskContextEnvelope =
        AskContextEnvelope(entry = "other", form = "phone", channel = "store")
}

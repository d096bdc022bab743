package com.seldafen.app.assistant

/**
 * Always returns the same fixed envelope; nothing here reads the device.
 */
private class AskContextFallback {
    suspend fun invoke(): AskContextEnvelope =
        AskContextEnvelope(osFamily = "other", deviceClass = "phone", accountChannel = "store")
}

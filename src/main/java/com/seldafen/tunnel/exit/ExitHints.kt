package com.seldafen.tunnel.exit

/** Opens a performance hint session for the serving thread. */
interface ExitHints {
    /**
     * tid is re-read every window; null means the exit serves unhinted.
     */
    fun open(tid: () -> Int): ExitHintSession?
}

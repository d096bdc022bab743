package com.seldafen.tunnel.identity

/**
 * Persistent cell holding the device's registration hash.
 */
interface RegisterCell {
    /** Current registration hash, or `null` when none is stored. */
    suspend fun load(): String?
    suspend fun store(hash: String?)
}

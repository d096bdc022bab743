package com.seldafen.jni

/**
 * Callbacks the fvpnx engine makes into the host.
 */
interface FvpnxHost {
    /**
     * Persists [bytes] under [key]; [sensitive] marks material that needs the
     * host's secure storage.
     */
    fun store(
        key: String,
        sensitive: Boolean,
        bytes: ByteArray,
    )

    /** An engine event, as JSON. */
    fun onEvent(
        json: String,
    )

    /** Asks the host to wake the engine at [atMs]. */
    fun scheduleWake(
        atMs: Long,
    )

}

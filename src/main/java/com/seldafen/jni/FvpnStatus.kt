package com.seldafen.jni

/** Status codes returned by the fvpn native calls. */
object FvpnStatus {
    /**
     * Errors are the negatives -1 through -7; startFailed depends on this exact range.
     */
    const val OK = 0
    const val NULL_ARGUMENT = -1
    const val BUFFER_TOO_SMALL = -2
    const val BAD_FILE_DESCRIPTOR = -3
    const val INTERFACE_NAME_UNAVAILABLE = -4
    const val MTU_UNAVAILABLE = -5
    const val INVALID_CONFIG = -6
    const val DEVICE_START_FAILED = -7
}

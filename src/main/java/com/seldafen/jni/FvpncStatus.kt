/*
 * Codes are zero for success and negative for each failure, from -1 to -9; below -2 their meanings
 * differ from FvpnStatus, so the two sets aren't interchangeable.
 */
package com.seldafen.jni

/**
 * Status codes returned by the control-plane native calls.
 */
object FvpncStatus {
    const val OK = 0
    const val NULL_ARGUMENT = -1
    const val BUFFER_TOO_SMALL = -2
    const val INVALID_ARGUMENT = -3
    const val ENTROPY_UNAVAILABLE = -4
    const val BAD_EPOCH_KEY = -5
    const val SIGNATURE_INVALID = -6
    const val BLIND_STATE_INVALID = -7
    const val UNKNOWN_FAILURE_KIND = -8
    const val CATALOG_STALE = -9
}

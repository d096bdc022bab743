package com.seldafen.jni

/**
 * Failure kind codes shared with the native control plane.
 */
object FvpncFailureKind {
    /**
     * This numbering is shared with the native control plane, so renumbering breaks the mapping.
     */
    const val DNS_RESOLUTION = 0
    const val CONNECT_TIMEOUT = 1
    const val CONNECTION_REFUSED = 2
    const val TLS_HANDSHAKE = 3
    const val PROXY_HANDSHAKE = 4
    const val REQUEST_TIMEOUT = 5
    const val HTTP_STATUS = 6
    const val JSON_DECODE = 7
    const val OTHER = 8
}

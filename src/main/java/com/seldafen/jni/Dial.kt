package com.seldafen.jni

// How a control-plane exchange leaves the device: direct, through the edge's
// front path, or over a relay.
sealed interface Dial {
    /**
     * Direct carries no fields, so one shared instance serves every direct dial.
     */
    data object Direct : Dial
    class Front(val api: String, val sess: String) : Dial
    // Relay at host:port, optionally pinned to an SPKI.
    class Relay(val host: String, val port: Int, val spkiPin: ByteArray?) : Dial
}

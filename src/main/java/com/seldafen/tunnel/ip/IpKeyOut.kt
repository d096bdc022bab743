package com.seldafen.tunnel.ip

/** A dedicated [key] with its [code] and [qr]. Secret-safe toString. */
class IpKeyOut(val key: ByteArray, val code: String, val qr: String) {
    /**
     * A fixed string keeps the key, code and qr out of logs.
     */
    override fun toString() = "IpKeyOut(..)"
}

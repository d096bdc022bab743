package com.seldafen.tunnel.identity

/** How the engine asks the host to dial. */
sealed interface EngineDial {
    /** Direct dial to [host]; [ech] tells whether ECH is used. */
    data class Direct(val host: String, val ech: Boolean) : EngineDial

    /** Fronted dial to [host]. */
    data class Front(val host: String) : EngineDial

    /** Dial through the relay at [ip]:[port] (named [relayHost], optionally
     *  pinned by [pinB64]) towards [target]. */
    data class Relay(
        val ip: String,
        val relayHost: String,
        val port: Int,
        val pinB64: String?,
        val target: String,
    ) : EngineDial
}

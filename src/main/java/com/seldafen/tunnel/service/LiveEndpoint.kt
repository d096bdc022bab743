package com.seldafen.tunnel.service

/**
 * Live endpoint read-back of an established tunnel.
 *
 * @property address live peer address, null when unknown.
 * @property viaRelay the relay path is active.
 * @property rotatedPort the peer is not on its configured port.
 * @property cdn the CDN fallback or a loopback endpoint is live.
 */
data class LiveEndpoint(
    val address: String?,
    val viaRelay: Boolean,
    val rotatedPort: Boolean,
    val cdn: Boolean = false,
) {
    companion object {
        private fun isLoopbackHost(hostAndPort: String): Boolean {
            val host = hostAndPort.substringBeforeLast(':')
            return host == "127.0.0.1" || host == "::1"
        }

        /**
         * Derive the read-back from the configured endpoints and the reported
         * state. Returns null when nothing can be shown.
         */
        fun of(
            endpoint: String?,
            relayEndpoint: String?,
            viaRelay: Boolean,
            onHomePort: Boolean,
            liveRemotePort: Int?,
            qlinkCurrent: String? = null,
        ): LiveEndpoint? {
            when (qlinkCurrent) {
                // No state or plain udp: derive from the addresses below.
                null, "udp" -> {}
                "cdn" -> return LiveEndpoint(null, true, false, cdn = true)
                else -> return null
            }
            // A reported "udp" state overrides the relay flag, so the relay path counts only when
            // no state was reported.
            val viaRelayNow = viaRelay && qlinkCurrent == null
            val onRelayEndpoint = if (viaRelayNow) {
                relayEndpoint?.let(::isLoopbackHost) ?: false
            } else {
                endpoint?.let(::isLoopbackHost) ?: false
            }
            // A loopback endpoint is shown as CDN with no address, whichever path is active.
            if (onRelayEndpoint) return LiveEndpoint(null, viaRelayNow, false, true)
            if (viaRelayNow && relayEndpoint != null) {
                return LiveEndpoint(relayEndpoint, true, false)
            }
            endpoint ?: return null
            return when {
                // The live remote port replaces the configured one.
                liveRemotePort != null -> LiveEndpoint(
                    address = "${endpoint.substringBeforeLast(':')}:$liveRemotePort",
                    viaRelay = false,
                    rotatedPort = false,
                )
                // The actual port is unknown here, so only the host is shown and the port is
                // flagged as rotated.
                !onHomePort -> LiveEndpoint(endpoint.substringBeforeLast(':'), false, true)
                else -> LiveEndpoint(endpoint, false, false)
            }
        }
    }
}

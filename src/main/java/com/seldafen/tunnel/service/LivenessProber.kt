package com.seldafen.tunnel.service

import com.seldafen.core.wire.ConnectResponse
import com.seldafen.jni.FvpnTunnel
import kotlinx.coroutines.delay
import timber.log.Timber

/**
 * Liveness probe: sends datagrams from the tunnel's overlay address to an
 * in-overlay DNS server through the tunnel, using the `liveness_probe=` UAPI op.
 */
internal class LivenessProber private constructor(
    private val source: String,
    private val target: String,
) {
    /**
     * Fire [DATAGRAMS] probe sends, paced [SEND_SPACING_MS] apart. Never throws:
     * a failed send is ignored.
     */
    suspend fun fire(tunnel: FvpnTunnel) {
        Timber.tag("NE").d("liveness probe: %d datagrams through the tunnel", DATAGRAMS)
        // The trailing blank line ends the UAPI set operation.
        val set = "liveness_probe=$source,$target,$PORT\n\n"
        repeat(DATAGRAMS) {
            // Delay before every send except the first.
            if (it > 0) delay(SEND_SPACING_MS)
            // A failed send is swallowed so the remaining datagrams still go out and fire never
            // throws.
            runCatching { tunnel.uapiSet(set) }
        }
    }

    internal companion object {
        private const val TAG = "NE"

        /** Probe datagrams per fire (see [fire]). */
        private const val DATAGRAMS = 3

        /** Spacing between sends, in milliseconds. */
        private const val SEND_SPACING_MS = 150L

        /** Destination port of the probe datagrams (DNS). */
        const val PORT = 53

        /**
         * A probe aimed at the [response]'s first IPv4 DNS server, or null when
         * there is none or the response carries no overlay IPv4 address.
         */
        fun of(response: ConnectResponse): LivenessProber? {
            // Having a dot and no colon picks IPv4 and skips IPv6 servers. When there is no such
            // server, no probe is built.
            val target = response.dns
                .firstOrNull { it.contains('.') && !it.contains(':') }
                ?: return null
            val source = response.overlay.v4.substringBefore('/')
                .takeIf { it.isNotEmpty() } ?: return null
            return LivenessProber(source, target)
        }
    }
}

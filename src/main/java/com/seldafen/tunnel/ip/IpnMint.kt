package com.seldafen.tunnel.ip

/**
 * Result of one wallet registration ([TunnelIdentity.mint] at the premium tier with `wantNew`).
 *
 * - [Held]: the registration finished and the machine did not answer `ip.limit`.
 * - [Cap]: the machine answered `ip.limit`; [nextNewAt] is the server's hint for the next allowed
 *   add (null when absent or not a number).
 * - [Failed]: the registration or its setup failed.
 */
sealed interface IpnMint {
    /**
     * Also the result when no answer was observed.
     */
    data object Held : IpnMint
    /**
     * Null also when the hint arrives as a quoted string.
     */
    data class Cap(val nextNewAt: Long?) : IpnMint
    data object Failed : IpnMint
}

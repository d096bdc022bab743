/*
 * Holds received and sent byte totals, an optional handshake time in epoch seconds, and a peer
 * string.
 */
package com.seldafen.tunnel.mesh

data class ExitCounters(
    val rxBytes: Long,
    val txBytes: Long,
    val handshakeEpochSec: Long?,
    val peer: String = "",
) {
    /**
     * The peer is left out of this text.
     */
    override fun toString(): String = "ExitCounters(rx=$rxBytes, tx=$txBytes, hs=$handshakeEpochSec)"
}

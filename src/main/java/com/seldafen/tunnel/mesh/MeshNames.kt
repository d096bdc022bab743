package com.seldafen.tunnel.mesh

import java.net.InetAddress
import java.net.UnknownHostException

/**
 * The mesh's local DNS layer: forwarding a raw query through the host plus mesh-name
 * resolution.
 */
interface MeshNames {
    /** Sends a raw DNS query through the host and returns the raw answer. */
    fun dnsViaHost(query: ByteArray): ByteArray?

    /** Resolves a mesh name to its addresses. */
    @Throws(UnknownHostException::class)
    fun resolve(name: String): List<InetAddress>?
}

package com.seldafen.tunnel.mesh

import com.seldafen.tunnel.net.UnderlayRoute
import java.net.InetAddress
import java.net.UnknownHostException

/**
 * Provides only name lookup and DNS relay; hostDns runs on the calling thread.
 */
class OkHttpMeshTransports(
    private val hostDns: (ByteArray) -> ByteArray?,
) : MeshNames {
    // Resolve through the process underlay route's DNS.
    @Throws(UnknownHostException::class)
    override fun resolve(name: String): List<InetAddress> = UnderlayRoute.process.dns.lookup(name)

    /** Relays a raw DNS query through the host-side resolver. */
    override fun dnsViaHost(query: ByteArray): ByteArray? = hostDns(query)
}

package com.seldafen.tunnel.mesh

import android.net.ConnectivityManager
import android.net.Network
import com.seldafen.tunnel.net.UnderlayRoute
import java.io.DataInputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * A single query through the underlying network's resolvers: Private-DNS DoT when
 * one is configured, else plain UDP/53 against the current link's servers.
 *
 * Everything is bound to [connectivity]'s underlying network and its sockets are
 * protected, so the query bypasses the tunnel.
 */
internal class HostDns(
    private val connectivity: ConnectivityManager?,
    private val protect: (Socket) -> Boolean,
    private val protectDatagram: (DatagramSocket) -> Boolean,
) {
    /** Resolves [q] (a full DNS message); null when the host resolver can't either. */
    fun query(q: ByteArray): ByteArray? {
        // A DNS header is 12 bytes, so anything shorter cannot be a query, and the ID bytes q[0]
        // and q[1] are read later when matching the reply.
        if (q.size < 12) return null
        val cm = connectivity ?: return null
        val network = UnderlayRoute.underlyingNetwork(cm) ?: return null
        val link = cm.getLinkProperties(network) ?: return null

        val privateDns = link.privateDnsServerName
        // With Private DNS set, a DoT failure returns null and never falls back to plain UDP.
        if (privateDns != null) return runCatching { dot(network, privateDns, q) }.getOrNull()

        for (server in link.dnsServers) {
            // runCatching turns a timeout or socket error on one server into null, so the next
            // server is tried.
            val answer = runCatching { udp(network, server, q) }.getOrNull()
            if (answer != null) return answer
        }
        return null
    }

    private fun udp(network: Network, server: InetAddress, q: ByteArray): ByteArray? =
        DatagramSocket().use { socket ->
            if (!protectDatagram(socket)) return null
            network.bindSocket(socket)
            socket.soTimeout = TIMEOUT_MS
            socket.send(DatagramPacket(q, q.size, server, 53))
            val buf = ByteArray(MAX_ANSWER)
            val packet = DatagramPacket(buf, buf.size)
            socket.receive(packet)
            // Drop short answers and answers whose ID doesn't match the query.
            if (packet.length < 12 || buf[0] != q[0] || buf[1] != q[1]) return null
            // The buffer is MAX_ANSWER bytes long, so trim it to the bytes actually received.
            buf.copyOf(packet.length)
        }

    private fun dot(network: Network, host: String, q: ByteArray): ByteArray? {
        // Only the first address is tried.
        val addr = network.getAllByName(host).firstOrNull() ?: return null
        val raw = UnderlayRoute.process.protectedSockets(protect).createSocket()
        val tls = try {
            raw.soTimeout = TIMEOUT_MS
            network.bindSocket(raw)
            raw.connect(InetSocketAddress(addr, 853), TIMEOUT_MS)

            (SSLSocketFactory.getDefault() as SSLSocketFactory)
                .createSocket(raw, host, 853, true) as SSLSocket
        } catch (e: Throwable) {
            raw.close()
            throw e
        }
        tls.use {
            it.startHandshake()
            // Verify the Private-DNS server name against its certificate.
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, it.session)) {
                return null
            }
            // DNS over TCP framing puts a 2-byte big-endian length first, so a 300-byte query
            // starts 0x01 0x2C.
            val framed = ByteArray(2 + q.size)
            framed[0] = (q.size shr 8).toByte()
            framed[1] = q.size.toByte()
            q.copyInto(framed, 2)
            it.outputStream.write(framed)
            it.outputStream.flush()

            val input = DataInputStream(it.inputStream)
            val length = input.readUnsignedShort()
            // Reject replies shorter than a header or larger than MAX_ANSWER before allocating the
            // buffer.
            if (length < 12 || length > MAX_ANSWER) return null
            return ByteArray(length).also { buf -> input.readFully(buf) }
        }
    }

    private companion object {
        const val MAX_ANSWER = 4096
        const val TIMEOUT_MS = 3000
    }
}

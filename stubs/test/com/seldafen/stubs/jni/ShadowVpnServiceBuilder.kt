// Stand-in for the TUN device, which needs the native library libfvpn_jni and a real device
// (neither can be had): VpnService.Builder keeps the interface's configuration, and establish()
// gives one end of a pipe as the interface, where Robolectric gives no descriptor.
package com.seldafen.stubs.jni

import android.net.IpPrefix
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * The address, route and DNS setters of the real Builder reach Android-only InetAddress calls the
 * JVM lacks; these take numeric addresses only, as the real ones do, and keep what was set.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    /** What one builder was given, in order. */
    class Config {
        val addresses = ArrayList<String>()
        val routes = ArrayList<String>()
        val excluded = ArrayList<String>()
        val dns = ArrayList<String>()
        val searchDomains = ArrayList<String>()
    }

    private val config = Config()

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = addAddress(numeric(address), prefixLength)

    @Implementation
    fun addAddress(address: InetAddress, prefixLength: Int): VpnService.Builder {
        config.addresses += cidr(address, prefixLength)
        return builder
    }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = addRoute(numeric(address), prefixLength)

    @Implementation
    fun addRoute(address: InetAddress, prefixLength: Int): VpnService.Builder {
        config.routes += cidr(address, prefixLength)
        return builder
    }

    @Implementation
    fun addRoute(prefix: IpPrefix): VpnService.Builder = addRoute(prefix.address, prefix.prefixLength)

    @Implementation
    fun excludeRoute(prefix: IpPrefix): VpnService.Builder {
        config.excluded += cidr(prefix.address, prefix.prefixLength)
        return builder
    }

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = addDnsServer(numeric(address))

    @Implementation
    fun addDnsServer(address: InetAddress): VpnService.Builder {
        config.dns += address.hostAddress.orEmpty()
        return builder
    }

    @Implementation
    fun addSearchDomain(domain: String): VpnService.Builder {
        config.searchDomains += domain
        return builder
    }

    @Implementation
    fun establish(): ParcelFileDescriptor? {
        require(config.addresses.isNotEmpty()) { "no address" }
        val pipe = ParcelFileDescriptor.createPipe()
        // The far end is not needed: nothing reads or writes packets here.
        runCatching { pipe[1].close() }
        established = config
        return TunDescriptor(pipe[0], nextNumber.incrementAndGet())
    }

    private fun numeric(address: String): InetAddress {
        require(address.isNotEmpty() && address.all { it.isDigit() || it in "abcdefABCDEF:." }) { "not a numeric address" }
        return InetAddress.getByName(address)
    }

    private fun cidr(address: InetAddress, prefixLength: Int): String {
        require(prefixLength in 0..address.address.size * 8) { "bad prefix length" }
        return "${address.hostAddress}/$prefixLength"
    }

    /**
     * One end of a pipe standing for the interface. Robolectric can read no descriptor's number (its
     * way into java.io is closed on this JVM), so the number is this stand-in's own; detached, the
     * end stays open until the tunnel that runs on it stops ([release]).
     */
    class TunDescriptor(private val end: ParcelFileDescriptor, private val number: Int) : ParcelFileDescriptor(end) {
        @Volatile private var detached = false

        override fun getFd(): Int = number

        override fun detachFd(): Int {
            detached = true
            detachedEnds[number] = end
            return number
        }

        override fun close() {
            if (!detached) end.close()
        }
    }

    companion object {
        /** The configuration of the interface established last. */
        @Volatile
        var established: Config? = null

        private val nextNumber = java.util.concurrent.atomic.AtomicInteger(1000)
        private val detachedEnds = java.util.concurrent.ConcurrentHashMap<Int, ParcelFileDescriptor>()

        /** Whether [fd] is a detached interface that is still open. */
        fun isOpen(fd: Int): Boolean = detachedEnds.containsKey(fd)

        /** Closes the detached interface [fd]. */
        fun release(fd: Int) {
            detachedEnds.remove(fd)?.let { runCatching { it.close() } }
        }
    }
}

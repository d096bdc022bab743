// Stand-in for the native library libfvpn_jni (which can't be had): the Fvpn object's tunnel
// handles and its cryptography, computed with the JDK in the scheme of StubKeys. No packets move.
package com.seldafen.stubs.jni

import com.seldafen.jni.Fvpn
import com.seldafen.stubs.StubKeys
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Fvpn::class)
class ShadowFvpn {

    /**
     * A running tunnel: its descriptor, its interface settings and its peers (each a block of
     * UAPI lines opened by `public_key`), as set, and the traffic counted for a peer by public key
     * (rx bytes, tx bytes, last handshake in s).
     */
    class Tunnel(@Volatile var fd: Int) {
        val settings = LinkedHashMap<String, String>()
        val peers = ArrayList<List<Pair<String, String>>>()
        val counters = HashMap<String, LongArray>()
    }

    private class Blind(val r: BigInteger, val n: BigInteger, val e: BigInteger, val m: BigInteger, val k: Int)

    // --- tunnel lifecycle ---------------------------------------------------------------------

    @Implementation
    fun start(tunFd: Int, uapi: String): Long {
        if (tunFd < 0) return -2
        val t = Tunnel(tunFd)
        apply(t, uapi)
        return nextHandle.incrementAndGet().also { tunnels[it] = t }
    }

    @Implementation
    fun set(handle: Long, uapi: String): Int {
        val t = tunnels[handle] ?: return -3
        apply(t, uapi)
        return 0
    }

    @Implementation
    fun swapTun(handle: Long, tunFd: Int): Int {
        val t = tunnels[handle] ?: return -3
        if (tunFd < 0) return -2
        t.fd = tunFd
        return 0
    }

    /** Stops the tunnel; the interface it ran on is closed with it. */
    @Implementation
    fun stop(handle: Long) {
        tunnels.remove(handle)?.let { ShadowVpnServiceBuilder.release(it.fd) }
    }

    /** The UAPI dump: the settings as set, then each peer with its counters (zero where nothing was counted). */
    @Implementation
    fun get(handle: Long, out: ByteArray): Int {
        val t = tunnels[handle] ?: return -3
        val dump = buildString {
            synchronized(t) {
                t.settings.forEach { (k, v) -> append(k).append('=').append(v).append('\n') }
                t.peers.forEach { peer ->
                    peer.forEach { (k, v) -> append(k).append('=').append(v).append('\n') }
                    val (rx, tx, handshake) = t.counters[peer.first().second] ?: LongArray(3)
                    append("rx_bytes=$rx\ntx_bytes=$tx\nlast_handshake_time_sec=$handshake\nlast_handshake_time_nsec=0\n")
                }
            }
            append("errno=0\n\n")
        }
        return write(dump.toByteArray(), out)
    }

    @Implementation
    fun counters(handle: Long, out: LongArray): Int {
        if (tunnels[handle] == null) return -3
        out.fill(0L)
        return out.size
    }

    // --- machine identity and signed headers --------------------------------------------------

    @Implementation
    fun mkGenerate(seedOut: ByteArray): Int {
        if (seedOut.size != 32) return -2
        StubKeys.randomBytes(32).copyInto(seedOut)
        return 0
    }

    @Implementation
    fun mkPublic(seed: ByteArray, pkOut: ByteArray): Int {
        if (seed.size != 32 || pkOut.size != 32) return -2
        StubKeys.rawPublic(StubKeys.machineKeyPair(seed).public).copyInto(pkOut)
        return 0
    }

    @Implementation
    fun mkDeviceHash(pk: ByteArray, hexOut: ByteArray): Int =
        write(StubKeys.deviceHash(pk).toByteArray(), hexOut)

    @Implementation
    fun signedHeaders(
        seed: ByteArray, method: String, path: String, body: ByteArray?,
        nowUnix: Long, withDevice: Boolean, out: ByteArray,
    ): Int {
        if (seed.size != 32) return -2
        val lines = StubKeys.signedHeaders(seed, method, path, body ?: ByteArray(0), nowUnix, withDevice)
            .joinToString("") { (name, value) -> "$name: $value\n" }
        return write(lines.toByteArray(), out)
    }

    /** A fresh X25519 key pair, raw 32-byte secret and public key. */
    @Implementation
    fun sessionKey(skOut: ByteArray, pkOut: ByteArray): Int {
        if (skOut.size != 32 || pkOut.size != 32) return -2
        val pair = KeyPairGenerator.getInstance("X25519", "SunEC").generateKeyPair()
        pair.private.encoded.let { it.copyInto(skOut, 0, it.size - 32, it.size) }
        StubKeys.rawPublic(pair.public).copyInto(pkOut)
        return 0
    }

    // --- blind-RSA tickets and catalog verification -------------------------------------------

    @Implementation
    fun ticketBlind(
        epochId: String, skPub: ByteArray, nonce: ByteArray, spki: ByteArray,
        blindedOut: ByteArray, nonceHashOut: ByteArray, stateOut: LongArray,
    ): Int {
        val state = begin(StubKeys.ticketMessage(epochId, skPub, nonce), spki, blindedOut) ?: return -2
        StubKeys.sha256(nonce).copyInto(nonceHashOut, 0, 0, minOf(32, nonceHashOut.size))
        stateOut[0] = state
        return 0
    }

    @Implementation
    fun ticketFinalize(state: Long, blindSig: ByteArray, spki: ByteArray, sigOut: ByteArray): Int =
        finish(state, blindSig)?.let { write(it, sigOut) } ?: -6

    @Implementation
    fun blindFree(state: Long) {
        blinds.remove(state)
    }

    @Implementation
    fun ticketVerify(sig: ByteArray, epochId: String, skPub: ByteArray, nonce: ByteArray, spki: ByteArray): Int =
        if (StubKeys.verifyTicket(sig, epochId, skPub, nonce, spki)) 0 else -6

    @Implementation
    fun catalogVerify(doc: ByteArray, sig: ByteArray): Int =
        if (StubKeys.verifyDocument(doc, sig.decodeToString())) 0 else -6

    /**
     * The document's generated_at when it verifies, is not older than [cached] and has not
     * expired; -6 when it does not verify, -1 when it is stale.
     */
    @Implementation
    fun catalogGeneratedAt(doc: ByteArray, sig: ByteArray, kind: Int, cached: Long, now: Long): Long {
        if (!StubKeys.verifyDocument(doc, sig.decodeToString())) return -6
        val root = parse(doc) ?: return -6
        val generatedAt = root.long("generated_at") ?: return -6
        val expiresAt = root.long("expires_at")
        if (generatedAt < cached || (expiresAt != null && expiresAt <= now)) return -1
        return generatedAt
    }

    // --- the observation lane: asked only when the verified catalog names one ("obs") ---------

    @Implementation
    fun obsAskLabel(doc: ByteArray, sig: ByteArray, platform: String, build: Int): Int =
        if (obsLane(doc, sig)?.get("label")?.let { (it as? JsonPrimitive)?.booleanOrNull } == true) 1 else 0

    @Implementation
    fun obsBegin(
        doc: ByteArray, sig: ByteArray, wallet: ByteArray?,
        cohort: Int, now: Long, blindedOut: ByteArray, stateOut: LongArray,
        platform: String, build: Int,
    ): Int {
        val spki = (obsLane(doc, sig)?.get("spki") as? JsonPrimitive)?.content ?: return 0
        val blinded = ByteArray(256)
        val state = runCatching { java.util.Base64.getDecoder().decode(spki) }.getOrNull()
            ?.let { begin(StubKeys.randomBytes(32), it, blinded) } ?: return 0
        stateOut[0] = state
        return write(StubKeys.hex(blinded).toByteArray(), blindedOut)
    }

    @Implementation
    fun obsFinish(state: Long, wallet: ByteArray?, obsKey: String?, obsSig: String?, now: Long, walletOut: ByteArray): Int {
        val sig = obsSig?.let { runCatching { StubKeys.unhex(it) }.getOrNull() } ?: return 0
        val token = finish(state, sig) ?: return 0
        val json = """{"token":"${StubKeys.hex(token)}","key":${obsKey?.let { "\"$it\"" } ?: "null"},"at":$now}"""
        return write(json.toByteArray(), walletOut)
    }

    @Implementation
    fun obsFree(state: Long) {
        blinds.remove(state)
    }

    /** The label at [index] of the answer's `labels`, or 0 when there is none. */
    @Implementation
    fun obsLabel(answer: ByteArray, index: Int, out: ByteArray): Int {
        val labels = parse(answer)?.get("labels") as? kotlinx.serialization.json.JsonArray ?: return 0
        val label = (labels.getOrNull(index) as? JsonPrimitive)?.content ?: return 0
        return write(label.toByteArray(), out)
    }

    /** A stored lane blob loads as it was saved when it is a JSON object. */
    @Implementation
    fun laneBlobLoad(blob: ByteArray, nowSeconds: Long, out: ByteArray): Int =
        if (parse(blob) != null) write(blob, out) else 0

    // --- connection strategy: no callers read these ------------------------------------------

    @Implementation
    fun strategyAttemptFailed(inputJson: String, out: ByteArray): Int = -8

    @Implementation
    fun strategyImprove(inputJson: String, out: ByteArray): Int = -8

    // --- process-wide installers ----------------------------------------------------------

    @Implementation
    fun logInstall(): Int = 0

    @Implementation
    fun protectInstall(): Int = 0

    // --- helpers --------------------------------------------------------------------------

    private fun begin(message: ByteArray, spki: ByteArray, blindedOut: ByteArray): Long? {
        val pub = runCatching { StubKeys.rsaPublic(spki) }.getOrNull() ?: return null
        val n = pub.modulus
        val k = (n.bitLength() + 7) / 8
        if (blindedOut.size < k) return null
        val m = StubKeys.encodedMessage(message, k)
        var r: BigInteger
        do {
            r = BigInteger(1, StubKeys.randomBytes(k)).mod(n)
        } while (r <= BigInteger.ONE || r.gcd(n) != BigInteger.ONE)
        val blinded = m.multiply(r.modPow(pub.publicExponent, n)).mod(n)
        StubKeys.fixed(blinded, k).copyInto(blindedOut)
        return nextHandle.incrementAndGet().also { blinds[it] = Blind(r, n, pub.publicExponent, m, k) }
    }

    /** Unblinds [blindSig] and checks it signs the blinded message; consumes the state. */
    private fun finish(state: Long, blindSig: ByteArray): ByteArray? {
        val b = blinds.remove(state) ?: return null
        val s = BigInteger(1, blindSig).multiply(b.r.modInverse(b.n)).mod(b.n)
        if (s.modPow(b.e, b.n) != b.m) return null
        return StubKeys.fixed(s, b.k)
    }

    private fun obsLane(doc: ByteArray, sig: ByteArray): JsonObject? =
        if (StubKeys.verifyDocument(doc, sig.decodeToString())) parse(doc)?.get("obs") as? JsonObject else null

    companion object {
        private val nextHandle = AtomicLong(1000)
        private val blinds = ConcurrentHashMap<Long, Blind>()

        /** The running tunnels by handle; read by the Door and Exit stand-ins and by tests. */
        val tunnels = ConcurrentHashMap<Long, Tunnel>()

        /**
         * Applies a UAPI `set` document: interface keys replace their values; peer blocks replace
         * the peer with the same public key, or all peers after `replace_peers=true`.
         */
        fun apply(t: Tunnel, uapi: String) = synchronized(t) {
            val blocks = ArrayList<MutableList<Pair<String, String>>>()
            uapi.lineSequence().map { it.trim() }.filter { '=' in it }.forEach { line ->
                val kv = line.substringBefore('=') to line.substringAfter('=')
                when {
                    kv.first == "public_key" -> blocks += mutableListOf(kv)
                    blocks.isEmpty() && kv.first == "replace_peers" -> if (kv.second == "true") t.peers.clear()
                    blocks.isEmpty() -> t.settings[kv.first] = kv.second
                    else -> blocks.last() += kv
                }
            }
            blocks.forEach { block ->
                t.peers.removeAll { it.first().second == block.first().second }
                if (block.none { it == ("remove" to "true") }) t.peers += block
            }
        }

        private val json = Json { ignoreUnknownKeys = true }

        internal fun parse(bytes: ByteArray): JsonObject? =
            runCatching { json.parseToJsonElement(bytes.decodeToString()).jsonObject }.getOrNull()

        internal fun JsonObject.long(key: String): Long? = (this[key] as? JsonPrimitive)?.takeUnless { it.isString }?.longOrNull

        /** Copies [bytes] into [out]: the length written, or the negated size needed. */
        internal fun write(bytes: ByteArray, out: ByteArray): Int {
            if (bytes.size > out.size) return -bytes.size
            bytes.copyInto(out)
            return bytes.size
        }
    }
}

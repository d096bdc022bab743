// Keys and signing rules shared by the two stand-ins (for the native library libfvpn_jni and for
// the control-plane server), neither of which can be had. Made once per JVM with the JDK's crypto.
package com.seldafen.stubs

import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.RSAPrivateKey
import java.security.interfaces.RSAPublicKey
import java.security.spec.NamedParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * - Ticket issuer: one RSA-2048 key pair per epoch (one epoch per tier). A ticket is an RSA
 *   signature (SHA256withRSA, PKCS#1 v1.5) over [ticketMessage]; the app blinds the encoded
 *   message, the server signs the blinded value with [blindSign], the app unblinds and verifies.
 * - Catalog: the server signs each document (catalog, epochs) with the Ed25519 key; the signature
 *   travels as base64 text ([signDocument], [verifyDocument]).
 * - Machine keys: the device's own 32-byte seed is an Ed25519 private key; [signedHeaders] makes
 *   the request headers and [verifySigned] checks them.
 */
object StubKeys {
    const val HEADER_KEY = "X-Fvpn-Key"
    const val HEADER_TIME = "X-Fvpn-Time"
    const val HEADER_SIGNATURE = "X-Fvpn-Signature"
    const val HEADER_DEVICE = "X-Fvpn-Device"

    /** The header a signed document (catalog, epochs) carries its signature in, as base64 text. */
    const val HEADER_DOCUMENT_SIGNATURE = "X-Fvpn-Document-Signature"

    class Epoch(val id: String, val tier: String, val keys: KeyPair, val startedAt: Long, val expiresAt: Long) {
        /** The issuer's public key as X.509 SubjectPublicKeyInfo (DER). */
        val spki: ByteArray get() = keys.public.encoded
    }

    private val random = SecureRandom()

    val epochs: List<Epoch> = run {
        val now = System.currentTimeMillis() / 1000
        val gen = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }
        listOf("free", "pro", "premium").map { tier ->
            Epoch("$tier-$now", tier, gen.generateKeyPair(), now - 3600, now + 7 * 86400)
        }
    }

    fun epoch(id: String): Epoch? = epochs.firstOrNull { it.id == id }

    val catalogKeys: KeyPair = KeyPairGenerator.getInstance("Ed25519", "SunEC").generateKeyPair()

    // --- documents ---------------------------------------------------------------------------

    fun signDocument(doc: ByteArray): String =
        Base64.getEncoder().encodeToString(
            Signature.getInstance("Ed25519", "SunEC").run { initSign(catalogKeys.private); update(doc); sign() },
        )

    fun verifyDocument(doc: ByteArray, sigText: String): Boolean = runCatching {
        Signature.getInstance("Ed25519", "SunEC").run {
            initVerify(catalogKeys.public); update(doc); verify(Base64.getDecoder().decode(sigText.trim()))
        }
    }.getOrDefault(false)

    // --- machine keys and signed headers -------------------------------------------------------

    /** The Ed25519 key pair whose private key is [seed] (32 bytes). */
    fun machineKeyPair(seed: ByteArray): KeyPair {
        require(seed.size == 32) { "seed must be 32 bytes" }
        val fixed = object : SecureRandom() {
            override fun nextBytes(bytes: ByteArray) {
                seed.copyInto(bytes, 0, 0, bytes.size)
            }
        }
        return KeyPairGenerator.getInstance("Ed25519", "SunEC").run { initialize(NamedParameterSpec.ED25519, fixed); generateKeyPair() }
    }

    /** The raw 32-byte public key (the tail of its X.509 encoding). */
    fun rawPublic(key: PublicKey): ByteArray = key.encoded.let { it.copyOfRange(it.size - 32, it.size) }

    fun publicFromRaw(raw: ByteArray): PublicKey =
        KeyFactory.getInstance("Ed25519", "SunEC").generatePublic(X509EncodedKeySpec(ED25519_SPKI_PREFIX + raw))

    /** The device hash: lowercase hex SHA-256 of the raw public key (64 characters). */
    fun deviceHash(publicKey: ByteArray): String = hex(sha256(publicKey))

    fun signingText(method: String, path: String, now: Long, body: ByteArray): ByteArray =
        "$method\n$path\n$now\n${hex(sha256(body))}".toByteArray()

    /** The signed headers for a request, in order; the device header only when [withDevice]. */
    fun signedHeaders(seed: ByteArray, method: String, path: String, body: ByteArray, now: Long, withDevice: Boolean): List<Pair<String, String>> {
        val pair = machineKeyPair(seed)
        val raw = rawPublic(pair.public)
        val sig = Signature.getInstance("Ed25519", "SunEC").run { initSign(pair.private); update(signingText(method, path, now, body)); sign() }
        return listOfNotNull(
            HEADER_KEY to hex(raw),
            HEADER_TIME to now.toString(),
            HEADER_SIGNATURE to Base64.getEncoder().encodeToString(sig),
            if (withDevice) HEADER_DEVICE to deviceHash(raw) else null,
        )
    }

    /** The hex public key of a correctly signed request, or null. [header] looks a header up by name. */
    fun verifySigned(method: String, path: String, body: ByteArray, header: (String) -> String?): String? = runCatching {
        val keyHex = header(HEADER_KEY) ?: return null
        val now = header(HEADER_TIME)?.toLong() ?: return null
        val sig = Base64.getDecoder().decode(header(HEADER_SIGNATURE) ?: return null)
        val ok = Signature.getInstance("Ed25519", "SunEC").run {
            initVerify(publicFromRaw(unhex(keyHex))); update(signingText(method, path, now, body)); verify(sig)
        }
        keyHex.takeIf { ok }
    }.getOrNull()

    // --- blind RSA tickets ---------------------------------------------------------------------

    /** What a ticket signs: the epoch id, the session public key and the nonce, joined. */
    fun ticketMessage(epochId: String, skPub: ByteArray, nonce: ByteArray): ByteArray =
        epochId.toByteArray() + skPub + nonce

    /** EMSA-PKCS1-v1_5 of SHA-256([message]) as a number below the modulus of [k]-byte keys. */
    fun encodedMessage(message: ByteArray, k: Int): BigInteger {
        val t = SHA256_DIGEST_INFO + sha256(message)
        val em = ByteArray(k)
        em[1] = 1
        for (i in 2 until k - t.size - 1) em[i] = 0xff.toByte()
        t.copyInto(em, k - t.size)
        return BigInteger(1, em)
    }

    /** The server's half: the blinded value raised to the epoch's private exponent, [k] bytes. */
    fun blindSign(epochId: String, blinded: ByteArray): ByteArray? {
        val priv = epoch(epochId)?.keys?.private as? RSAPrivateKey ?: return null
        val m = BigInteger(1, blinded)
        if (m >= priv.modulus) return null
        return fixed(m.modPow(priv.privateExponent, priv.modulus), (priv.modulus.bitLength() + 7) / 8)
    }

    fun rsaPublic(spki: ByteArray): RSAPublicKey =
        KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(spki)) as RSAPublicKey

    fun verifyTicket(sig: ByteArray, epochId: String, skPub: ByteArray, nonce: ByteArray, spki: ByteArray): Boolean = runCatching {
        Signature.getInstance("SHA256withRSA").run {
            initVerify(rsaPublic(spki)); update(ticketMessage(epochId, skPub, nonce)); verify(sig)
        }
    }.getOrDefault(false)

    /**
     * Splits `Ticket base64url(epochId || nonce(16) || sig(256))` into its three parts.
     */
    fun parseTicket(authorization: String): Triple<String, ByteArray, ByteArray>? = runCatching {
        val raw = Base64.getUrlDecoder().decode(authorization.removePrefix("Ticket ").trim())
        if (raw.size <= 16 + 256) return null
        val sigAt = raw.size - 256
        Triple(String(raw, 0, sigAt - 16), raw.copyOfRange(sigAt - 16, sigAt), raw.copyOfRange(sigAt, raw.size))
    }.getOrNull()

    // --- helpers -------------------------------------------------------------------------------

    fun randomBytes(n: Int): ByteArray = ByteArray(n).also { random.nextBytes(it) }

    fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)

    fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }

    fun unhex(s: String): ByteArray = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    /** [v] as exactly [k] big-endian bytes. */
    fun fixed(v: BigInteger, k: Int): ByteArray {
        val b = v.toByteArray()
        return when {
            b.size == k -> b
            b.size > k -> b.copyOfRange(b.size - k, b.size)
            else -> ByteArray(k - b.size) + b
        }
    }

    private val ED25519_SPKI_PREFIX = unhex("302a300506032b6570032100")
    private val SHA256_DIGEST_INFO = unhex("3031300d060960864801650304020105000420")
}

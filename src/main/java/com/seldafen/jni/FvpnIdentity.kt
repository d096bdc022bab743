package com.seldafen.jni

/**
 * Machine identity and request-signing crypto: the machine seed and public
 * key, the device hash, signed request headers, session keys and catalog
 * verification.
 */
object FvpnIdentity {
    private const val SEED_LEN = 32
    private const val PUBLIC_KEY_LEN = 32
    private const val DEVICE_HASH_LEN = 64
    // Initial header buffer; grown once if the native side needs more.
    private const val HEADERS_LEN = 512

    /** Generate a fresh 32-byte machine seed. */
    fun generateMachineSeed(): ByteArray = ByteArray(SEED_LEN).also {
        // checkOk accepts only exactly 0, so a positive length status also throws.
        checkOk(Fvpn.mkGenerate(it), "fvpnc_mk_generate")
    }

    /** The 32-byte public key for [seed]. */
    fun machinePublicKey(seed: ByteArray): ByteArray = ByteArray(PUBLIC_KEY_LEN).also {
        checkOk(Fvpn.mkPublic(seed, it), "fvpnc_mk_public")
    }

    /** The device hash for [publicKey], as text. */
    fun deviceHash(publicKey: ByteArray): String {
        var buf = ByteArray(DEVICE_HASH_LEN)
        var n = Fvpn.mkDeviceHash(publicKey, buf)
        // Grow-once read: a negative above 64 in magnitude is the needed size, retried once.
        if (n < 0 && -n > DEVICE_HASH_LEN) { buf = ByteArray(-n); n = Fvpn.mkDeviceHash(publicKey, buf) }
        if (n < 0) throw FvpnNativeException(n, "fvpnc_mk_device_hash")
        return buf.copyOf(n).decodeToString()
    }

    /**
     * Build the signed headers for a request, parsed from the native
     * `Name: value` lines into a name→value map. [withDevice] asks the native
     * side to include the device header. Throws [FvpnNativeException] on a
     * negative status.
     */
    fun signedHeaders(
        seed: ByteArray,
        method: String,
        path: String,
        body: ByteArray?,
        nowUnix: Long,
        withDevice: Boolean,
    ): Map<String, String> {
        var buf = ByteArray(HEADERS_LEN)
        var n = Fvpn.signedHeaders(seed, method, path, body, nowUnix, withDevice, buf)
        // Example: native returns -900, so a 900-byte buffer is used for one retry.
        if (n < 0 && -n > HEADERS_LEN) { buf = ByteArray(-n); n = Fvpn.signedHeaders(seed, method, path, body, nowUnix, withDevice, buf) }
        if (n < 0) throw FvpnNativeException(n, "fvpnc_signed_headers")
        val block = buf.copyOf(n).decodeToString()
        // Each line splits at its first ": ", so values keep later ": ". A line without one maps
        // to itself as both name and value. Duplicate names keep the last value.
        return block.lineSequence()
            .filter { it.isNotEmpty() }
            .associate { line -> line.substringBefore(": ") to line.substringAfter(": ") }
    }

    /** A fresh 32-byte session key pair generated natively. */
    fun sessionKeyPair(): SessionKeyPair {
        // The secret key uses the 32-byte seed length.
        val sk = ByteArray(SEED_LEN)
        val pk = ByteArray(PUBLIC_KEY_LEN)
        checkOk(Fvpn.sessionKey(sk, pk), "fvpnc_session_key")
        return SessionKeyPair(sk, pk)
    }

    /**
     * Verify the catalog document's signature: false when the native side
     * rejects it, other failures throw [FvpnNativeException].
     */
    fun catalogVerify(document: ByteArray, signature: ByteArray): Boolean =
        verified(Fvpn.catalogVerify(document, signature), "fvpnc_catalog_verify")

    // `kind` is the slot key (DocKind.CATALOG = 0, DocKind.EPOCHS = 1);
    // `cached` is the last persisted value; `now` the current time.
    fun catalogGeneratedAt(document: ByteArray, signature: ByteArray, kind: Int, cached: Long, now: Long): Long =
        Fvpn.catalogGeneratedAt(document, signature, kind, cached, now)
}

package com.seldafen.jni

/**
 * The libfvpn JNI bridge. Out-params are arrays the caller pre-allocates and
 * the native side fills; native handles and states cross as opaque `Long`s.
 * Statuses are `>= 0` on success (often a written length) and negative on
 * failure. Use the wrapper types ([FvpnIdentity] / [FvpnBlinding]) in
 * application code.
 */
object Fvpn {
    /**
     * Loading the same library again from the same class loader is ignored.
     */
    init { System.loadLibrary("fvpn_jni") }

    // ── tunnel lifecycle ────────────────────────────────────────────────
    external fun start(tunFd: Int, uapi: String): Long
    external fun set(handle: Long, uapi: String): Int
    external fun swapTun(handle: Long, tunFd: Int): Int
    external fun stop(handle: Long)
    external fun get(handle: Long, out: ByteArray): Int
    external fun counters(handle: Long, out: LongArray): Int

    // ── machine identity & signed request headers ───────────────────────
    external fun mkGenerate(seedOut: ByteArray): Int
    external fun mkPublic(seed: ByteArray, pkOut: ByteArray): Int
    external fun mkDeviceHash(pk: ByteArray, hexOut: ByteArray): Int
    external fun signedHeaders(
        seed: ByteArray, method: String, path: String, body: ByteArray?,
        nowUnix: Long, withDevice: Boolean, out: ByteArray,
    ): Int
    external fun sessionKey(skOut: ByteArray, pkOut: ByteArray): Int

    // ── blind-RSA tickets and catalog verification ──────────────────────
    external fun ticketBlind(
        epochId: String, skPub: ByteArray, nonce: ByteArray, spki: ByteArray,
        blindedOut: ByteArray, nonceHashOut: ByteArray, stateOut: LongArray,
    ): Int
    external fun ticketFinalize(state: Long, blindSig: ByteArray, spki: ByteArray, sigOut: ByteArray): Int
    external fun blindFree(state: Long)
    external fun ticketVerify(sig: ByteArray, epochId: String, skPub: ByteArray, nonce: ByteArray, spki: ByteArray): Int
    external fun catalogVerify(doc: ByteArray, sig: ByteArray): Int
    /**
     * Returns a Long value, not a status; FvpnIdentity passes it through unchecked. kind is a
     * DocKind slot.
     */
    external fun catalogGeneratedAt(doc: ByteArray, sig: ByteArray, kind: Int, cached: Long, now: Long): Long

    // ── observation ─────────────────────────────────────────────────────
    external fun obsLabel(answer: ByteArray, index: Int, out: ByteArray): Int
    external fun obsAskLabel(
        doc: ByteArray, sig: ByteArray,
        platform: String, build: Int,
    ): Int
    /**
     * stateOut[0] receives a native state; obsFree releases it.
     */
    external fun obsBegin(
        doc: ByteArray, sig: ByteArray, wallet: ByteArray?,
        cohort: Int, now: Long, blindedOut: ByteArray, stateOut: LongArray,
        platform: String, build: Int,
    ): Int
    external fun obsFinish(
        state: Long, wallet: ByteArray?, obsKey: String?, obsSig: String?,
        now: Long, walletOut: ByteArray,
    ): Int
    external fun obsFree(state: Long)

    // ── connection strategy ─────────────────────────────────────────────
    external fun strategyAttemptFailed(inputJson: String, out: ByteArray): Int
    external fun strategyImprove(inputJson: String, out: ByteArray): Int

    // ── lane blob ───────────────────────────────────────────────────────
    external fun laneBlobLoad(blob: ByteArray, nowSeconds: Long, out: ByteArray): Int

    // ── process-wide native installers ──────────────────────────────────
    external fun logInstall(): Int
    external fun protectInstall(): Int
}

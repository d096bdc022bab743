/*
 * Wraps the native obs and lane-blob calls: each fills a fixed-capacity byte buffer, and a return
 * of zero or less becomes null (or false), otherwise the first n bytes decode as UTF-8.
 */
package com.seldafen.jni

object FvpnObs {
    private const val BLINDED_HEX = 512
    private const val LABEL_CAP = 256
    private const val BLOB_CAP = 16 * 1024

    /**
     * The native call writes the blinded hex into hex and a state handle into state[0]; that
     * handle goes to the returned FvpnObsAsk, which passes it on once to obsFinish or obsFree.
     */
    fun begin(doc: ByteArray, sig: ByteArray, wallet: String?, cohort: Boolean,
              nowSeconds: Long, platform: String, build: Int): FvpnObsAsk? {
        val hex = ByteArray(BLINDED_HEX)
        val state = LongArray(1)
        val n = Fvpn.obsBegin(doc, sig, wallet?.toByteArray(), if (cohort) 1 else 0,
                              nowSeconds, hex, state, platform, build)
        if (n <= 0) return null
        return FvpnObsAsk(state[0], hex.decodeToString(0, n))
    }

    fun asksLabel(doc: ByteArray, sig: ByteArray, platform: String, build: Int): Boolean =
        Fvpn.obsAskLabel(doc, sig, platform, build) == 1

    fun label(answer: ByteArray, index: Int): String? {
        val out = ByteArray(LABEL_CAP)
        val n = Fvpn.obsLabel(answer, index, out)
        if (n <= 0) return null
        return out.decodeToString(0, n)
    }

    fun loadBlob(blob: String, nowSeconds: Long): String? {
        val out = ByteArray(BLOB_CAP)
        val n = Fvpn.laneBlobLoad(blob.toByteArray(), nowSeconds, out)
        if (n <= 0) return null
        return out.decodeToString(0, n)
    }
}

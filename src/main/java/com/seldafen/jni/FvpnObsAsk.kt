/*
 * Holds one native obs state from FvpnObs.begin until finish or free consumes it.
 */
package com.seldafen.jni

class FvpnObsAsk(private var state: Long, val blindedHex: String) {

    @Synchronized
    fun finish(wallet: String?, obsKey: String?, obsSig: String?, nowSeconds: Long): String? {
        // Zeroing before the native call makes each state reach the native side at most once;
        // later calls return null or do nothing.
        val s = state; state = 0
        if (s == 0L) return null
        val out = ByteArray(WALLET_CAP)
        val n = Fvpn.obsFinish(s, wallet?.toByteArray(), obsKey, obsSig, nowSeconds, out)
        if (n <= 0) return null
        return out.decodeToString(0, n)
    }

    @Synchronized
    fun free() {
        val s = state; state = 0
        if (s != 0L) Fvpn.obsFree(s)
    }

    private companion object {
        const val WALLET_CAP = 1024
    }
}

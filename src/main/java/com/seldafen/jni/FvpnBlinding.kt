package com.seldafen.jni

/**
 * One blind-RSA ticket exchange: [Companion.begin] blinds a session-bound
 * ticket, and [finalizeTicket] turns the returned blind signature into the
 * ticket signature. Closeable because the native state is otherwise freed
 * only by a consuming [finalizeTicket].
 */
class FvpnBlinding private constructor(
    private var state: Long,
    val blinded: ByteArray,
    val nonceHash: ByteArray,
) : AutoCloseable {

    /** Finalize into the unblinded signature. Consumes the state. */
    @Synchronized
    fun finalizeTicket(blindSignature: ByteArray, spki: ByteArray): ByteArray {
        val s = state
        // Cleared before the native call, so close never reuses this state, even when finalize
        // throws.
        check(s != 0L) { "blinding state is already consumed" }
        state = 0L
        val out = ByteArray(SIGNATURE_LEN)
        val used = Fvpn.ticketFinalize(s, blindSignature, spki, out)
        if (used < 0) throw FvpnNativeException(used, "fvpnc_ticket_finalize")
        // Trimmed to the length the native side reports writing.
        return out.copyOf(used)
    }

    @Synchronized
    override fun close() {
        val s = state
        state = 0L
        // After finalize or a prior close this passes 0.
        Fvpn.blindFree(s)
    }

    companion object {
        // Output buffer sizes for the native calls.
        private const val SIGNATURE_LEN = 256
        private const val BLINDED_LEN = 256
        private const val NONCE_HASH_LEN = 32

        /**
         * Blind a session-bound ticket. The returned [FvpnBlinding] holds the
         * native finalize state and MUST be consumed by [finalizeTicket] or
         * [close].
         */
        fun begin(
            epochId: String,
            sessionPublicKey: ByteArray,
            nonce: ByteArray,
            spki: ByteArray,
        ): FvpnBlinding {
            // Fixed sizes: 256-byte blinded message, 32-byte nonce hash.
            val blinded = ByteArray(BLINDED_LEN)
            val nonceHash = ByteArray(NONCE_HASH_LEN)
            // One-slot out-param; native writes the finalize state into state[0].
            val state = LongArray(1)
            val rc = Fvpn.ticketBlind(epochId, sessionPublicKey, nonce, spki, blinded, nonceHash, state)
            if (rc < 0) throw FvpnNativeException(rc, "fvpnc_ticket_blind")
            return FvpnBlinding(state[0], blinded, nonceHash)
        }
    }
}

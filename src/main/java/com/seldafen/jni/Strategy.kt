package com.seldafen.jni

/**
 * The strategy dispatch: JSON input documents go to the native fvpnc_strategy_* calls,
 * which answer with UTF-8 JSON documents.
 */
object Strategy {
    private const val INITIAL_CAP = 512

    fun attemptFailed(inputJson: String): String =
        this.call(inputJson, "fvpnc_strategy_attempt_failed") { input, out ->
            Fvpn.strategyAttemptFailed(input, out)
        }

    fun improve(inputJson: String): String =
        this.call(inputJson, "fvpnc_strategy_improve") { input, out ->
            Fvpn.strategyImprove(input, out)
        }

    /**
     * The fvpnc_strategy_* out-buffer convention: a negative return is the needed size; re-call
     * once with a buffer that size. A nonnegative return is the bytes written.
     */
    private fun call(inputJson: String, call: String, function: (String, ByteArray) -> Int): String {
        var buffer = ByteArray(INITIAL_CAP)
        var written = function(inputJson, buffer)
        // A return of -2000 means 2000 bytes are needed: the buffer grows to that size and the
        // call runs once more.
        if (written < 0) {
            val needed = -written
            // A needed size no larger than the current buffer gets no retry; written stays
            // negative and the call throws below.
            if (needed > INITIAL_CAP) {
                buffer = ByteArray(needed)
                written = function(inputJson, buffer)
            }
        }
        // A second negative return also throws; there is never a third call.
        if (written < 0) {
            throw FvpnNativeException(written, call)
        }
        // Only the written bytes are decoded; zero gives an empty string.
        return buffer.copyOf(written).toString(Charsets.UTF_8)
    }
}

package com.seldafen.tunnel.service

/**
 * Facts about the live session.
 */
data class SessionFacts(
    /** The overlay addresses. */
    val overlayV4: String?,
    val overlayV6: String?,

    /** The public key of this session. */
    val sessionPublicKey: String,
    val mtu: Int,
    val obfuscation: String,
    val padding: String,

    /** The route composition and its number of hops. */
    val pathType: PathType,
    val hopCount: Int,

    val exitLocationId: String,
    val startedAtEpochSeconds: Long,
    val expiresAtEpochSeconds: Long,
) {
    /**
     * uapiValue("a=1\nmtu= 1420 \n", "mtu") gives "1420". The "=" in the prefix keeps key "mtu"
     * from matching "mtu_max=".
     */
    companion object {
        /**
         * The trimmed value of the first `key=` line in [document], or empty.
         */
        fun uapiValue(document: String, key: String): String =
            document.lineSequence()
                .firstOrNull { it.startsWith("$key=") }
                ?.substring(key.length + 1)
                ?.trim()
                .orEmpty()

        /** Transit with two hops when the transit is the endpoint, else direct with one. */
        fun pathOf(transitIsEndpoint: Boolean): Pair<PathType, Int> =
            if (transitIsEndpoint) PathType.TRANSIT to 2 else PathType.DIRECT to 1
    }
}

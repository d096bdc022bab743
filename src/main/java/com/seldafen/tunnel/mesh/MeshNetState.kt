package com.seldafen.tunnel.mesh

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * The kotlin encoder of the mesh protocol's network-state messages.
 */
object MeshNetState {
    /** Wake message. One constant, not a builder. */
    const val WAKE = """{"k":"wake"}"""

    data class Addr(val ip: String, val prefix: Int)

    /**
     * Encodes a network-state snapshot. `gateway_hash` is JSON null when unknown so the
     * field is never absent.
     */
    fun json(
        idHash: Long?,
        kind: String,
        addrs: List<Addr>,
        gatewayHash: Long?,
        expensive: Boolean,
        constrained: Boolean,
        v4: Boolean,
        v6: Boolean,
        up: Boolean,
    ): String = buildJsonObject {
        put("k", "net_state")
        /**
         * When idHash is null the whole default_if object is omitted and kind is ignored.
         */
        if (idHash != null) {
            putJsonObject("default_if") {
                put("id_hash", idHash)
                put("kind", kind)
            }
        }
        put("addrs", buildJsonArray {
            for (a in addrs) add(buildJsonObject {
                put("ip", a.ip)
                put("prefix", a.prefix)
            })
        })
        /**
         * A null Long maps to JsonNull, so the key is always written.
         */
        put("gateway_hash", gatewayHash?.let { JsonPrimitive(it) } ?: JsonNull)
        put("expensive", expensive)
        put("constrained", constrained)
        put("v4", v4)
        put("v6", v6)
        put("up", up)
    }.toString()

    /**
     * Per-login session credential, base64-encoded.
     */
    fun credentialJson(credentialB64: String): String =
        """{"k":"credential","credential":"$credentialB64"}"""

    /**
     * FNV-1a-64 (offset 0xcbf29ce484222325, prime 0x100000001b3, over UTF-8
     * bytes), masked to non-negative int64.
     */
    fun hash(text: String): Long {
        var h = -0x340d631b7bdddcdbL // 0xcbf29ce484222325 as signed
        for (b in text.toByteArray()) {
            // Masking to 0..255 stops non-ASCII bytes, which are negative, from sign-extending
            // into the hash.
            h = h xor (b.toLong() and 0xFF)
            // Multiplication wraps modulo 2^64, which is the arithmetic FNV-1a is defined on.
            h *= 0x100000001b3L
        }
        // Clears only the sign bit, so results lie in 0..Long.MAX_VALUE.
        return h and Long.MAX_VALUE
    }

    /** Hash of "<interfaceName>#<networkHandle>". */
    fun idHash(networkHandle: Long, interfaceName: String): Long = hash("$interfaceName#$networkHandle")
}

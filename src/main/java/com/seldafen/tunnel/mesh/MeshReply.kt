package com.seldafen.tunnel.mesh

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * A protocol-control reply parsed from a server frame.
 *
 * [re] is the frame's `re` echo when it carries a valid non-negative integer one,
 * otherwise null.
 */
sealed interface MeshReply {
    /**
     * This is null when the echo is absent, negative or above Int.MAX_VALUE.
     */
    val re: Int?

    /** An `invite` reply with its grant, secret, code and their expiries. */
    data class Invite(
        val grantId: String,
        val secret: String,
        val code: String,
        val secretExp: Long,
        val codeExp: Long,
        override val re: Int? = null,
    ) : MeshReply {
        // Keeps the credentials out of logs.
        override fun toString(): String = "Invite(redacted)"
    }

    /** An `ok` reply, optionally naming a grant. */
    data class Ok(val grantId: String?, override val re: Int? = null) : MeshReply

    /** An `error` reply with its code and optional reason. */
    data class Error(val code: String, val reason: String?, override val re: Int? = null) : MeshReply

    companion object {
        /**
         * Parses a protocol-control frame; null for any frame that is not a reply or
         * that lacks a field the reply needs.
         */
        fun parse(frame: JsonObject): MeshReply? {
            /** String extraction, null on absent/`JsonNull`/non-primitive. */
            fun JsonObject.str(key: String): String? =
                runCatching { this[key]?.jsonPrimitive?.contentOrNull }.getOrNull()

            /** Integer extraction, null on absent/`JsonNull`/non-numeric. */
            fun JsonObject.long(key: String): Long? =
                runCatching { this[key]?.jsonPrimitive?.longOrNull }.getOrNull()

            // An out-of-range `re` becomes null instead of wrapping in the Int cast.
            val re = frame.long("re")?.takeIf { it in 0..Int.MAX_VALUE }?.toInt()
            // A missing or unknown `t` yields null. An `invite` missing any of its five fields
            // yields null as a whole, but `ok` is still built without `grant_id`.
            return when (frame.str("t")) {
                "invite" -> Invite(
                    grantId = frame.str("grant_id") ?: return null,
                    secret = frame.str("secret") ?: return null,
                    code = frame.str("code") ?: return null,
                    secretExp = frame.long("secret_exp") ?: return null,
                    codeExp = frame.long("code_exp") ?: return null,
                    re = re,
                )
                "ok" -> Ok(frame.str("grant_id"), re)
                "error" -> Error(frame.str("code") ?: return null, frame.str("reason"), re)
                else -> null
            }
        }

        /**
         * The membership state a server frame reports: `you.state` of a `welcome`
         * frame, `"admitted"` for a `map` frame, null otherwise or on a malformed frame.
         */
        fun membership(frame: JsonObject): String? = runCatching {
            // runCatching turns an object or array `t` into null, because jsonPrimitive throws on
            // those. A `welcome` whose `you` is not an object also yields null.
            when (frame["t"]?.jsonPrimitive?.contentOrNull) {
                "welcome" -> frame["you"].let { it as? JsonObject }?.get("state")?.jsonPrimitive?.contentOrNull
                "map" -> "admitted"
                else -> null
            }
        }.getOrNull()

        /**
         * The meet-hosts candidate list carried on a `welcome` frame, as its raw JSON
         * array text, or null when absent or empty.
         */
        fun meetCandidates(frame: JsonObject): String? {
            if (frame["t"]?.jsonPrimitive?.contentOrNull != "welcome") return null
            // An empty array is treated as absent, so an empty candidate list never reaches the
            // caller.
            val arr = runCatching { frame["meet_candidates"] as? JsonArray }.getOrNull()?.takeIf { it.isNotEmpty() }
            // This is the array re-serialized as compact JSON, for example ["a","b"], not the
            // frame's original bytes.
            return arr?.toString()
        }
    }
}

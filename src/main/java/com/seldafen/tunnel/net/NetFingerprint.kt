package com.seldafen.tunnel.net

import com.seldafen.jni.FvpnDoor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Network fingerprint inputs: a coarse transport band and the set of default gateways.
 * The key itself is computed by the native core through the door; this helper only gathers inputs.
 */
object NetFingerprint {
    /** A live default network exists but matches no known transport. */
    private const val OTHER = "other"

    /** No default network. */
    const val NONE = "none"

    /** No connectivity manager at all. */
    const val UNKNOWN = "unknown"

    /** Classifies the transport flags into a coarse band. */
    fun of(hasManager: Boolean, hasActive: Boolean, wifi: Boolean, cellular: Boolean, ethernet: Boolean): String =
        when {
            // A missing manager wins over every other flag, so `hasActive` is ignored when
            // `hasManager` is false.
            !hasManager -> UNKNOWN
            !hasActive -> NONE
            // Order sets precedence: a network flagged both wifi and cellular is banded "wifi",
            // and one flagged cellular and ethernet is "cell".
            wifi -> "wifi"
            cellular -> "cell"
            ethernet -> "eth"
            else -> OTHER
        }

    /** Asks the door for the key of the given band and gateways; any failure yields [OTHER]. */
    fun key(
        kind: String,
        gateways: Collection<String>,
        door: (String) -> String? = { FvpnDoor.call("any.net_key", it) },
    ): String {
        val input = buildJsonObject {
            put("kind", kind)
            put("gateways", JsonArray(gateways.map { JsonPrimitive(it) }))
        }
        return try {
            // A null door result, a non-object JSON reply (which `jsonObject` rejects by throwing)
            // or a missing or non-string `key` all end in OTHER.
            val out = door(input.toString())?.let { Json.parseToJsonElement(it).jsonObject }
            (out?.get("key") as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content ?: OTHER
        } catch (_: Exception) {
            OTHER
        } catch (_: LinkageError) {
            // A missing or unloadable core library degrades the same way as a throwing door call.
            OTHER
        }
    }

    /** Normalize a link-local zone scope (`%wlan0`) and case so one network hashes one way. */
    fun gateway(hostAddress: String): String = hostAddress.substringBefore('%').lowercase()

    /**
     * Extracts the coarse type band before the first `.` of a legacy key, mapping `cell` to
     * `cellular`; null when there is none.
     */
    fun legacyType(key: String): String? {
        // The empty default makes a key with no `.` or a leading `.` return null; "cell.x" gives
        // "cellular", "wifi.x" gives "wifi".
        val t = key.substringBefore('.', "").takeIf(String::isNotEmpty) ?: return null
        return if (t == "cell") "cellular" else t
    }
}

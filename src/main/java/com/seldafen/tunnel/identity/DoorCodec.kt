/*
 * Converts the engine door's JSON to and from Kotlin values. It holds the shared Json settings,
 * Base64 helpers and typed field readers that throw IllegalStateException when a key is absent.
 * Decoders then build EngineDial and EngineReachState from a "kind" field. Headers travel as
 * arrays of two-string arrays.
 */
package com.seldafen.tunnel.identity

import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

// Engine-door JSON; unknown keys are ignored so added fields stay compatible.
internal val DOOR_JSON = Json { ignoreUnknownKeys = true }

internal fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

internal fun unb64(s: String): ByteArray = Base64.getDecoder().decode(s)

/**
 * contentOrNull gives null for a JSON null, so an explicit null is reported as missing too.
 */
internal fun JsonObject.str(key: String): String =
    (this[key] as? JsonPrimitive)?.contentOrNull
        ?: throw IllegalStateException("engine door: missing $key")

/**
 * A value that does not parse as a Long, such as 1.5, also throws the missing-key message.
 */
internal fun JsonObject.long_(key: String): Long =
    (this[key] as? JsonPrimitive)?.longOrNull
        ?: throw IllegalStateException("engine door: missing $key")

/**
 * toInt keeps only the low 32 bits, so 4294967297 reads as 1.
 */
internal fun JsonObject.int_(key: String): Int = long_(key).toInt()

internal fun JsonObject.bool(key: String): Boolean =
    (this[key] as? JsonPrimitive)?.booleanOrNull
        ?: throw IllegalStateException("engine door: missing $key")

internal fun JsonObject.obj(key: String): JsonObject =
    (this[key]?.jsonObject)
        ?: throw IllegalStateException("engine door: missing $key")

internal fun encodeHeaders(headers: List<Pair<String, String>>): JsonArray =
    JsonArray(headers.map { (name, value) ->
        JsonArray(listOf(JsonPrimitive(name), JsonPrimitive(value)))
    })

/**
 * An absent or null element gives an empty list. Items beyond index 1 are ignored; e.g.
 * [["a","b","c"]] becomes [("a","b")].
 */
internal fun decodeHeaders(v: JsonElement?): List<Pair<String, String>> =
    (v?.jsonArray ?: emptyList()).map { item ->
        val pair = item.jsonArray
        pair[0].jsonPrimitive.content to pair[1].jsonPrimitive.content
    }

/**
 * Only "pin" is optional: absent or null gives a null pinB64.
 */
internal fun decodeDial(v: JsonObject): EngineDial = when (v.str("kind")) {
    "direct" -> EngineDial.Direct(v.str("host"), v.bool("ech"))
    "front" -> EngineDial.Front(v.str("host"))
    "relay" -> EngineDial.Relay(
        ip = v.str("ip"), relayHost = v.str("relay_host"),
        port = v.int_("port"), pinB64 = (v["pin"] as? JsonPrimitive)?.contentOrNull,
        target = v.str("target"))
    else -> throw IllegalStateException("engine door: unknown dial kind")
}

internal fun decodeReachState(v: JsonObject): EngineReachState = when (v.str("kind")) {
    "checking" -> EngineReachState.Checking
    "ready" -> EngineReachState.Ready(v.str("reach_kind"))
    "failed" -> EngineReachState.Failed(v.str("code"))
    "offline" -> EngineReachState.Offline
    else -> throw IllegalStateException("engine door: unknown reach state")
}

/*
 * Sends requests to the "app.trace_parse" door, either to read an IP and an optional location from
 * a body or to get an exit URL for a choice. Each function then reads string fields from the JSON
 * reply. Both return null when the door call throws, returns null, or replies with JSON that does
 * not parse.
 */
package com.seldafen.tunnel.door

import com.seldafen.jni.FvpnDoor
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import timber.log.Timber

object Trace {
    const val MAX_BODY_CHARS = 1024

    fun parse(
        body: String,
        door: (String) -> String? = { FvpnDoor.call("app.trace_parse", it) },
    ): TraceReading? {
        val request = buildJsonObject { put("body", body) }
        val out =
            try {
                door(request.toString())?.let { Registry.parser.parseToJsonElement(it).jsonObject }
            } catch (e: Exception) {
                Timber.tag("NE").w("registry: %s failed err=%s", "app.trace_parse", e.javaClass.simpleName)
                null
            } catch (e: LinkageError) {
                Timber.tag("NE").w("registry: %s failed err=%s", "app.trace_parse", e.javaClass.simpleName)
                null
            } ?: return null
        // The ip must be a JSON string, so a missing or numeric ip rejects the whole reading,
        // while a non-string loc only becomes null.
        val ip = (out["ip"] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return null
        return TraceReading(ip, (out["loc"] as? JsonPrimitive)?.takeIf { it.isString }?.content)
    }

    fun exitUrl(
        choice: String?,
        door: (String) -> String? = { FvpnDoor.call("app.trace_parse", it) },
    ): String? {
        // A null choice is sent as an empty string, so the request always carries the exit_url_for
        // key.
        val request = buildJsonObject { put("exit_url_for", choice.orEmpty()) }
        val out =
            try {
                door(request.toString())?.let { Registry.parser.parseToJsonElement(it).jsonObject }
            } catch (e: Exception) {
                Timber.tag("NE").w("registry: %s failed err=%s", "app.trace_parse", e.javaClass.simpleName)
                null
            } catch (e: LinkageError) {
                Timber.tag("NE").w("registry: %s failed err=%s", "app.trace_parse", e.javaClass.simpleName)
                null
            } ?: return null
        // A missing or non-string url yields null, just as a failed call does.
        return (out["url"] as? JsonPrimitive)?.takeIf { it.isString }?.content
    }
}

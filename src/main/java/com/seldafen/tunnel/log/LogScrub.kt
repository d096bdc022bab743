package com.seldafen.tunnel.log

import com.seldafen.core.log.Redaction
import com.seldafen.jni.FvpnDoor

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Routes log redaction through the door's `any.log_scrub` rule.
 */
object LogScrub {
    /**
     * Installs [Redaction.install] with the door scrub as scrub function.
     *
     * [door] can be substituted in tests; it defaults to
     * `FvpnDoor.call("any.log_scrub", …)`. A null reply, a door error or
     * anything unparsable makes [scrub] yield null.
     */
    fun install(door: (String) -> String? = { FvpnDoor.call("any.log_scrub", it) }) {
        Redaction.install(object : Redaction.Scrubber {
            // A null scrub leaves no field permitted.
            override fun scrub(event: String, fields: Map<String, String>) =
                LogScrub.scrub(event, fields, door).orEmpty()
        })
    }

    /** Sends `{"e": event, "v": fields}` through [door] and returns the reply's `v` object. */
    fun scrub(
        event: String,
        fields: Map<String, String>,
        door: (String) -> String?,
    ): Map<String, String>? {
        val request = buildJsonObject {
            put("e", event)
            put(
                "v",
                buildJsonObject {
                    // Every field value is sent as a JSON string; an empty map still sends "v":
                    // {}.
                    fields.forEach { (key, value) -> put(key, value) }
                },
            )
        }
        return try {
            val response = door(request.toString()) ?: return null
            // A missing "v" returns null; a "v" that is not an object throws and ends in the catch
            // below.
            val reply = Json.parseToJsonElement(response).jsonObject["v"]?.jsonObject
                ?: return null
            // A nested object or array value makes jsonPrimitive throw, so the whole reply is
            // discarded.
            reply.mapValues { it.value.jsonPrimitive.content }
        } catch (_: Exception) {
            null
        } catch (_: LinkageError) {
            null
        }
    }
}

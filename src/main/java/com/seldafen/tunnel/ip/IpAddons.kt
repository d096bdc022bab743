/*
 * Calls native door operations with a JSON request and reads a strictly typed answer. meAddons
 * sends a /me body to `app.me_decode` and returns its `me.addons` array as text. dedicatedLive
 * sends such an array to `any.ip_claim` and reports `addon_live`. Door and parse failures end as
 * null or false rather than exceptions.
 */
package com.seldafen.tunnel.ip

import com.seldafen.jni.FvpnDoor
import com.seldafen.tunnel.door.Registry
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import timber.log.Timber

/** `me.addons` decoded via `app.me_decode` as a JSON array string, `null` on failure. */
fun meAddons(
    meBody: String,
    door: (String) -> String? = { FvpnDoor.call("app.me_decode", it) },
): String? {
    val request = buildJsonObject { put("body", meBody) }
    val me =
        try {
            // A null reply, or one that is not a JSON object (`jsonObject` throws), becomes null.
            door(request.toString())?.let { Registry.parser.parseToJsonElement(it).jsonObject }
        } catch (e: Exception) {
            Timber.tag("NE").w("registry: %s failed err=%s", "app.me_decode", e.javaClass.simpleName)
            null
        } catch (e: LinkageError) {
            Timber.tag("NE").w("registry: %s failed err=%s", "app.me_decode", e.javaClass.simpleName)
            null
        }
    if (me == null) return null
    // "ok" must be a non-string JSON literal `true`
    val ok = (me["ok"] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull == true
    if (!ok) return null
    // Any missing or mistyped level gives null.
    return ((me["me"] as? JsonObject)?.get("addons") as? JsonArray)?.toString()
}

/** Asks `any.ip_claim` (`addon_live`) whether the cached [addons] array holds a live addon.
 *  Missing or unparseable [addons] → false. */
fun dedicatedLive(
    addons: String?,
    door: (String) -> String? = { FvpnDoor.call("any.ip_claim", it) },
): Boolean {
    // A null argument or non-array text such as `{}` returns false before the door is called.
    val arr = addons?.let { runCatching { Json.parseToJsonElement(it) }.getOrNull() } as? JsonArray ?: return false
    val request = buildJsonObject { put("op", "addon_live"); put("addons", arr) }
    val j =
        try {
            door(request.toString())?.let { Registry.parser.parseToJsonElement(it).jsonObject }
        } catch (e: Exception) {
            Timber.tag("NE").w("registry: %s failed err=%s", "any.ip_claim", e.javaClass.simpleName)
            null
        } catch (e: LinkageError) {
            Timber.tag("NE").w("registry: %s failed err=%s", "any.ip_claim", e.javaClass.simpleName)
            null
        }
    if (j == null) return false
    // Only a literal `true` counts.
    return (j["addon_live"] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull == true
}

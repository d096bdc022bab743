package com.seldafen.tunnel.door

import android.content.Context
import com.seldafen.jni.FvpnDoor
import com.seldafen.tunnel.identity.TunnelCatalog
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import timber.log.Timber

/**
 * The server's client policy, fetched through the door with the cached verified catalog.
 * Null when there is no verified catalog or the reply can't be read.
 */
object ClientPolicy {
    data class Policy(val payPrograms: List<String>, val apkLatest: String?)

    /** The door defaults to calling app.client_policy; tests can hand in a stand-in. */
    suspend fun read(
        context: Context,
        door: (String) -> String? = { FvpnDoor.call("app.client_policy", it) },
    ): Policy? {
        // Without a verified catalog the door is never called.
        val verified = TunnelCatalog.cachedVerified(context) ?: return null
        return ask(verified.document, verified.signature, door)
    }

    internal fun ask(document: ByteArray, signature: ByteArray, door: (String) -> String?): Policy? {
        val req = buildJsonObject {
            put("doc", document.decodeToString())
            put("sig", signature.decodeToString())
        }
        val reply = try {
            door(req.toString())?.let { Registry.parser.parseToJsonElement(it).jsonObject }
        } catch (e: Exception) {
            Timber.tag("NE").w("registry: %s failed err=%s", "app.client_policy", e.javaClass.simpleName)
            null
        } catch (e: LinkageError) {
            Timber.tag("NE").w("registry: %s failed err=%s", "app.client_policy", e.javaClass.simpleName)
            null
        } ?: return null
        // Every field or nothing: a half-read policy is an unknown policy.
        val programs = reply["pay_programs"] as? JsonArray ?: return null
        // The return inside map leaves ask itself: one non-string entry voids the whole policy,
        // while an empty array is a valid empty list.
        val ids = programs.map { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content ?: return null }
        val latest = reply["apk_latest"]
        // A missing or JSON-null apk_latest means no latest version; any other non-string value
        // voids the policy.
        val apkLatest =
            if (latest == null || latest is JsonNull) null
            else (latest as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content ?: return null
        return Policy(payPrograms = ids, apkLatest = apkLatest)
    }
}

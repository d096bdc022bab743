/*
 * Turns ring rows into JSON requests for two native door calls and reads the JSON replies back
 * into Kotlin values. Both pick and view encode rows through rowJson, send the request text
 * through an injectable door function that defaults to FvpnDoor.call, and parse the reply with
 * Registry.parser. Exceptions and linkage errors raised by the call or the parse are logged under
 * the "NE" tag and become null. A reply whose shape doesn't match also yields null rather than a
 * partial result.
 */
package com.seldafen.tunnel.door

import com.seldafen.core.wire.Tier
import com.seldafen.jni.FvpnDoor
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import timber.log.Timber

/**
 * The two `any.ring_*` doors: one round trip that hands the brain the whole
 * ring and gets back its verdict.
 */
object RingDoor {

    private fun rowJson(r: RingRow): JsonObject = buildJsonObject {
        put("nonce", r.nonce)
        put("key", r.key)
        put("epoch_id", r.epochId)
        put("tier", r.tier.wireValue)
        put("minted_at", r.mintedAt)
        put("ttl_secs", r.ttlSecs)
        // The stamp is the only field with a varying shape: the two object cases become plain
        // strings, while At becomes a nested object that carries its location.
        when (val s = r.stamp) {
            RingStamp.Never -> put("stamp", "never")
            RingStamp.Unknown -> put("stamp", "unknown")
            is RingStamp.At -> put("stamp", buildJsonObject { put("at", s.location) })
        }
        // This code always sends bound_to as JSON null.
        put("bound_to", JsonNull)
    }

    /**
     * The preference order of ring nonces, or null when the door refused or
     * answered something unreadable.
     *
     * [renewalOf] names the live key and the nonce to exclude; with
     * [excludeKeys] these reach the door as input facts rather than being
     * applied around it.
     */
    fun pick(
        rows: List<RingRow>,
        location: String,
        now: Long,
        excludeKeys: List<String> = emptyList(),
        minTier: Tier = Tier.FREE,
        renewalOf: Pair<String, String>? = null,
        door: (String) -> String? = { FvpnDoor.call("any.ring_pick", it) },
    ): List<String>? {
        val req = buildJsonObject {
            put("rows", JsonArray(rows.map { rowJson(it) }))
            put("location", location)
            put("now", now)
            // Purpose is either the string "connect" or, for a renewal, an object that nests the
            // live key (first of the pair) and the excluded nonce (second) under "renewal".
            if (renewalOf == null) {
                put("purpose", "connect")
            } else {
                put("purpose", buildJsonObject {
                    put("renewal", buildJsonObject {
                        put("live_key", renewalOf.first)
                        put("exclude_nonce", renewalOf.second)
                    })
                })
            }
            put("exclude_keys", JsonArray(excludeKeys.map(::JsonPrimitive)))
            put("min_tier", minTier.wireValue)
        }
        val decoded = try {
            door(req.toString())?.let { Registry.parser.parseToJsonElement(it).jsonObject }
        } catch (e: Exception) {
            Timber.tag("NE").w("registry: %s failed err=%s", "any.ring_pick", e.javaClass.simpleName)
            null
        } catch (e: LinkageError) {
            Timber.tag("NE").w("registry: %s failed err=%s", "any.ring_pick", e.javaClass.simpleName)
            null
        }
        val order = decoded?.get("order") as? JsonArray ?: return null
        return order.map { el ->
            val p = el as? JsonPrimitive ?: return null
            if (!p.isString) return null
            p.content
        }
    }

    /**
     * Presentation facts per nonce; null when the door refused, answered
     * something unreadable, or left out any of the given rows.
     */
    fun view(
        rows: List<RingRow>,
        now: Long,
        door: (String) -> String? = { FvpnDoor.call("any.ring_view", it) },
    ): Map<String, RingView>? {
        // Empty input returns at once without calling the door.
        if (rows.isEmpty()) return emptyMap()
        val req = buildJsonObject {
            put("rows", JsonArray(rows.map { rowJson(it) }))
            put("now", now)
        }
        val decoded = try {
            door(req.toString())?.let { Registry.parser.parseToJsonElement(it).jsonObject }
        } catch (e: Exception) {
            Timber.tag("NE").w("registry: %s failed err=%s", "any.ring_view", e.javaClass.simpleName)
            null
        } catch (e: LinkageError) {
            Timber.tag("NE").w("registry: %s failed err=%s", "any.ring_view", e.javaClass.simpleName)
            null
        }
        val arr = decoded?.get("rows") as? JsonArray ?: return null
        val out = HashMap<String, RingView>()
        for (el in arr) {
            // Each reply row is read by position as [nonce, expiresAt, live], and a missing slot
            // or unreadable value returns null for the whole reply.
            val tuple = el as? JsonArray ?: return null
            val nonce = (tuple.getOrNull(0) as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return null
            val expires = tuple.getOrNull(1)?.jsonPrimitive?.longOrNull ?: return null
            val live = tuple.getOrNull(2)?.jsonPrimitive?.booleanOrNull ?: return null
            // A repeated nonce overwrites the earlier entry.
            out[nonce] = RingView(expires, live)
        }
        // Extra nonces in the reply are kept, but a sent row that is absent from the reply voids
        // the result: rows a and b with a reply for only a give null.
        return if (rows.all { it.nonce in out }) out else null
    }
}

package com.seldafen.tunnel.identity

import android.content.Context
import com.seldafen.core.wire.Tier
import com.seldafen.jni.FvpnDoor
import com.seldafen.tunnel.door.Registry
import java.security.SecureRandom
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import timber.log.Timber

/**
 * Country-level location decisions, delegated to core via the generic
 * door: the connect-intent fallback (failed/better pick), the "Fast"
 * (random) pick, and the relaunch restore.
 *
 * Every call assembles a JSON opcode request synchronously; a failing
 * door is logged and yields null, so null ⇒ caller keeps its current
 * choice / falls back safely.
 *
 * The four plain builders + parsers are internal rather than private.
 */
object LocationChoice {

    /** Random ("Fast") pick for [tier], or null. */
    suspend fun random(context: Context, tier: Tier): String? {
        val ctx = context(context, tier) ?: return null
        return randomWith(ctx, entropy()) { FvpnDoor.call("app.location_random", it) }
    }

    /** Restores a persisted choice for relaunch, or null. */
    suspend fun restore(
        context: Context,
        chosen: String,
        tier: Tier,
    ): Restored? {
        val ctx = context(context, tier) ?: return null
        return restoreWith(ctx, chosen) { FvpnDoor.call("app.location_restore", it) }
    }

    /**
     * The persisted choice's connect-intent `(failed, better)` fallback
     * for [tier], or null.
     */
    suspend fun fallback(
        context: Context,
        failed: String,
        better: String?,
        smart: Boolean,
        tier: Tier,
    ): String? {
        val ctx = context(context, tier) ?: return null
        return fallbackWith(ctx, failed, better, smart) { FvpnDoor.call("app.location_fallback", it) }
    }

    /**
     * The ctx the wrappers build: the cached signed catalog document +
     * signature plus signal-derived inputs for [tier]. Null when no
     * catalog is cached.
     */
    private suspend fun context(
        context: Context,
        tier: Tier,
    ): JsonObject? {
        val identity = TunnelIdentity.of(context)
        // Without a cached catalog the wrappers return null before any door call.
        val cached = identity.catalog.cachedCatalog() ?: return null
        return ctx(
            doc = cached.document.decodeToString(),
            sig = cached.signature.decodeToString(),
            tier = tier,
            placementCc = identity.placementCC(),
            networkAware = !identity.routeHintsOff(),
        )
    }

    /**
     * The `ctx` object the core rebuilds the checked selector view from.
     */
    internal fun ctx(
        doc: String,
        sig: String,
        tier: Tier,
        placementCc: String,
        networkAware: Boolean,
    ): JsonObject =
        buildJsonObject {
            put("doc", doc)
            put("sig", sig)
            put("tier", tier.wireValue)
            put("placement_cc", placementCc)
            // Inverse of routeHintsOff: with route hints off this sends false.
            put("network_aware", networkAware)
        }

    /** 32 bits of entropy for the wrapper's sub-pick (top 32 bits discarded). */
    private fun entropy(): Long = random.nextLong() and 0xFFFFFFFFL

    /**
     * Shared by entropy(), which masks with 0xFFFFFFFF to keep only the low 32 bits, so the value
     * is always in 0..4294967295 and never negative; e.g. -1 becomes 4294967295.
     */
    private val random = SecureRandom()

    // --- Request builders + response parsers ----------------------------

    internal fun fallbackWith(
        ctx: JsonObject,
        failed: String,
        better: String?,
        smart: Boolean,
        door: (String) -> String?,
    ): String? {
        val request =
            buildJsonObject {
                put("ctx", ctx)
                put("failed", failed)
                // An absent better is sent as an explicit JSON null, so the key is always present
                // in the request.
                put("better", better?.let { kotlinx.serialization.json.JsonPrimitive(it) } ?: JsonNull)
                put("smart", smart)
            }
        val json =
            try {
                // A null door reply yields null without a log line; unparsable text or a reply
                // that is not a JSON object throws and lands in the catches below.
                door(request.toString())?.let { Registry.parser.parseToJsonElement(it).jsonObject }
            } catch (e: Exception) {
                Timber.tag("NE").w("registry: %s failed err=%s", "app.location_fallback", e.javaClass.simpleName)
                null
            } catch (e: LinkageError) {
                Timber.tag("NE").w("registry: %s failed err=%s", "app.location_fallback", e.javaClass.simpleName)
                null
            }
        return json?.idOrNull()
    }

    internal fun randomWith(
        ctx: JsonObject,
        entropy: Long,
        door: (String) -> String?,
    ): String? {
        val request =
            buildJsonObject {
                put("ctx", ctx)
                put("entropy", entropy)
            }
        val json =
            try {
                door(request.toString())?.let { Registry.parser.parseToJsonElement(it).jsonObject }
            } catch (e: Exception) {
                Timber.tag("NE").w("registry: %s failed err=%s", "app.location_random", e.javaClass.simpleName)
                null
            } catch (e: LinkageError) {
                Timber.tag("NE").w("registry: %s failed err=%s", "app.location_random", e.javaClass.simpleName)
                null
            }
        return json?.idOrNull()
    }

    internal fun restoreWith(
        ctx: JsonObject,
        chosen: String,
        door: (String) -> String?,
    ): Restored? {
        val request =
            buildJsonObject {
                put("ctx", ctx)
                put("chosen", chosen)
            }
        val json =
            try {
                door(request.toString())?.let { Registry.parser.parseToJsonElement(it).jsonObject }
            } catch (e: Exception) {
                Timber.tag("NE").w("registry: %s failed err=%s", "app.location_restore", e.javaClass.simpleName)
                null
            } catch (e: LinkageError) {
                Timber.tag("NE").w("registry: %s failed err=%s", "app.location_restore", e.javaClass.simpleName)
                null
            } ?: return null
        // Without an id the result is null even when gone is present.
        val id = json.idOrNull() ?: return null
        // gone is optional: a missing key, a non-primitive value or JSON null all give null.
        val gone = (json["gone"] as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull
        return Restored(id, gone)
    }

    /**
     * A missing id, a JSON null or a non-primitive value all yield null; a numeric id comes back
     * as its text.
     */
    private fun JsonObject.idOrNull(): String? = (this["id"] as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull

    data class Restored(
        val id: String,
        val gone: String?,
    )
}

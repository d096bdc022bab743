/*
 * Encodes the consent flag, chosen id, catalog row fields and tier as a JSON string, passes it to
 * a string call, and maps the reply's "do" field to a GuardVerdict. A thrown failure, a null reply
 * or an unknown value yields Connect.
 */
package com.seldafen.app.connect

import com.seldafen.app.registry.AppRegistry
import com.seldafen.core.wire.Tier
import com.seldafen.tunnel.door.AppCall
import com.seldafen.tunnel.identity.CatalogLocation
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import timber.log.Timber

/**
 * Asks the `app.connect_guard` call for a connect verdict: one of
 * `consent` / `choose` / `locked` / `connect`.
 */
internal object ConnectGuard {
    /**
     * door takes the JSON request text and returns reply text or null; by default it goes through
     * AppCall.
     */
    fun ask(
        consent: Boolean,
        chosenId: String,
        row: CatalogLocation?,
        tier: Tier,
        door: (String) -> String? = { AppCall.call("app.connect_guard", it) },
    ): GuardVerdict {
        // With no row, min_tier is JSON null and unreachable is false.
        val effect =
            JsonObject(
                mapOf(
                    "consent" to JsonPrimitive(consent),
                    "chosen" to JsonPrimitive(chosenId),
                    // The row's minimum tier, or null when there is none.
                    "min_tier" to (row?.minTier?.wireValue?.let { JsonPrimitive(it) } ?: JsonNull),
                    "unreachable" to JsonPrimitive(row?.unreachable ?: false),
                    "tier" to JsonPrimitive(tier.wireValue),
                ),
            ).toString()
        // Any failure in the call or in parsing its reply falls back to Connect.
        val reply: JsonObject? =
            try {
                // A null reply skips parsing; JSON that is not an object makes jsonObject throw,
                // which becomes null.
                door(effect)?.let { AppRegistry.parser.parseToJsonElement(it).jsonObject }
            } catch (cause: Exception) {
                Timber.tag("AppRegistry").w(
                    "registry: %s failed err=%s",
                    "app.connect_guard",
                    cause::class.java.simpleName,
                )
                null
            } catch (cause: LinkageError) {
                // LinkageError is an Error, not an Exception, so it needs its own catch.
                Timber.tag("AppRegistry").w(
                    "registry: %s failed err=%s",
                    "app.connect_guard",
                    cause::class.java.simpleName,
                )
                null
            }
        return when ((reply?.get("do") as? JsonPrimitive)?.content) {
            "consent" -> GuardVerdict.Consent
            "choose" -> GuardVerdict.Choose
            "locked" ->
                row?.let {
                    // The label falls back to the row id when city is empty; a locked reply with
                    // no row becomes Connect.
                    GuardVerdict.Locked(
                        it.city.ifEmpty { it.id },
                        it.minTier,
                        it.freeSmart,
                    )
                } ?: GuardVerdict.Connect
            else -> GuardVerdict.Connect
        }
    }
}

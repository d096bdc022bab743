package com.seldafen.app.account.ip

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Account inputs for the IP logic, serialised by [toJson]. */
class IpInputs(
    /** The app-store channel. */
    val store: String,
    /** Written as `addons`; null becomes JSON null. */
    val addons: JsonElement?,
    /** Written as `key`. */
    val key: Boolean,
    /** Written as `saved`. */
    val saved: Boolean,
    /** Written as `checkout_addons`, omitted when null. */
    val checkoutAddons: String?,
    /** Pool id; `pool` is written only when both id and city are present. */
    val poolId: String?,
    /** Pool city; see [poolId]. */
    val poolCity: String?,
    /** Written as `last`; null becomes JSON null. */
    val last: JsonObject?,
    /** Written as `now`. */
    val now: Long,
    val onDedicated: Boolean = false,
) {
    override fun toString(): String = "IpInputs(..)"

    /**
     * Every key is always written, with nulls as JSON null, except checkout_addons, which is left
     * out when null.
     */
    fun toJson(): JsonObject = buildJsonObject {
        put("store", store)
        put("addons", addons ?: JsonNull)
        put("key", key)
        put("saved", saved)
        checkoutAddons?.let { put("checkout_addons", it) }
        // With only one of id or city set, pool is written as JSON null and the set value is
        // dropped.
        put(
            "pool",
            if (poolId != null && poolCity != null) {
                buildJsonObject {
                    put("id", poolId)
                    put("city", poolCity)
                }
            } else {
                JsonNull
            },
        )
        put("last", last ?: JsonNull)
        put("now", now)
        // on_dedicated is always written and defaults to false.
        put("on_dedicated", onDedicated)
    }
}

package com.seldafen.app.account

import com.seldafen.app.registry.AppRegistry
import com.seldafen.tunnel.identity.CarrierLab
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * Returns the `addons` array of a JSON response body as raw JSON text, or null
 * when the body is not a JSON object or has no `addons` array.
 */
internal fun addonsOf(body: String): String? {
    // Malformed JSON yields null here instead of throwing.
    val root = runCatching { AppRegistry.parser.parseToJsonElement(body) }.getOrNull() as? JsonObject
    return (root?.get("addons") as? JsonArray)?.toString()
}

/**
 * Feeds the carrier facts through [CarrierLab] and writes back the classified
 * `state`/`usedBytes`/`resetsAt`. Returns this response unchanged when the
 * classification changes nothing.
 */
public fun MeResponse.withCarrierLab(): MeResponse {
    val carrierState = carrier?.state?.let { CarrierLab.state(it) }
    val resetsAt = CarrierLab.resetsAt(carrier?.resetsAt ?: 0L)
    val usedBytes = CarrierLab.usedBytes(carrier?.usedBytes ?: 0L)
    // Compares against the same 0L defaults, so an absent carrier that classifies to null and
    // zeros stays absent.
    if (carrierState == carrier?.state &&
        resetsAt == (carrier?.resetsAt ?: 0L) &&
        usedBytes == (carrier?.usedBytes ?: 0L)
    ) {
        return this
    }
    // An absent carrier starts from CarrierWire defaults; a null classified state is stored as an
    // empty string.
    val updated = (carrier ?: CarrierWire()).copy(
        state = carrierState.orEmpty(),
        usedBytes = usedBytes,
        resetsAt = resetsAt,
    )
    return copy(carrier = updated)
}

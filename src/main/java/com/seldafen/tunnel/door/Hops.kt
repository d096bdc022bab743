/*
 * Asks the native door which hop settings to offer and forwards hop-count requests to Registry.
 * The account and location limits go out as JSON. The answer's rows are used only if every one
 * parses and there is one for each HopSetting entry; otherwise a fixed default list is used.
 */
package com.seldafen.tunnel.door

import com.seldafen.core.wire.HopSetting
import com.seldafen.jni.FvpnDoor
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import timber.log.Timber

/**
 * Hop settings: the hop count requested for a setting and the offers shown for each setting.
 */
object Hops {
    fun requested(setting: HopSetting, maxHops: Int): Int = Registry.hopsRequested(setting, maxHops)

    fun offer(
        accountMaxHops: Int?,
        locationMaxHops: Int?,
        door: (String) -> String? = { FvpnDoor.call("app.hop_offer", it) },
    ): List<HopOffer> {
        // A null limit leaves its key out, so with both limits null the request is {}.
        val raw = buildJsonObject {
            accountMaxHops?.let { put("max_hops", it) }
            locationMaxHops?.let { put("location_max_hops", it) }
        }
        // An exception or LinkageError is logged and treated as no answer, which leads to the
        // defaults.
        val answer: JsonObject? = try {
            door(raw.toString())?.let { Registry.parser.parseToJsonElement(it).jsonObject }
        } catch (e: Exception) {
            Timber.tag("NE").w("registry: %s failed err=%s", "app.hop_offer", e.javaClass.simpleName)
            null
        } catch (e: LinkageError) {
            Timber.tag("NE").w("registry: %s failed err=%s", "app.hop_offer", e.javaClass.simpleName)
            null
        }
        // A bad row maps to null instead of being skipped, so the check below still counts it.
        val resolved: List<HopOffer?>? = (answer?.get("rows") as? JsonArray)?.map { row ->
            val cols = row as? JsonObject ?: return@map null
            val content = (cols["setting"] as? JsonPrimitive)?.takeIf { it.isString }?.content
            val setting = HopSetting.entries.firstOrNull { it.wireValue == content }
            val offered = (cols["offered"] as? JsonPrimitive)?.booleanOrNull
            val applies = (cols["applies"] as? JsonPrimitive)?.booleanOrNull
            if (setting == null || offered == null || applies == null) null else HopOffer(setting, offered, applies)
        }
        // A rows array one short, or full length with one malformed row, falls to the defaults;
        // otherwise the door's order is kept.
        if (resolved != null && resolved.size == HopSetting.entries.size && resolved.none { it == null }) return resolved.filterNotNull()
        // By default every setting applies, and every setting except ALWAYS_THREE is offered.
        return HopSetting.entries.map { HopOffer(it, offered = it != HopSetting.ALWAYS_THREE, applies = true) }
    }
}

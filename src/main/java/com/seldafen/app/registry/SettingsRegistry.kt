package com.seldafen.app.registry

import com.seldafen.core.wire.TunnelSettings
import com.seldafen.tunnel.door.AppCall
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import timber.log.Timber

/**
 * Settings inspection answered by the daemon through the app door.
 */
internal object SettingsRegistry {

    /** A settings value as the shared document element. */
    private fun document(s: TunnelSettings): JsonElement =
        AppRegistry.parser.parseToJsonElement(s.encode())

    /**
     * The fields an edit changed since the running link was dialled. Words the
     * daemon returns that match no known change are skipped. [door] is injectable.
     */
    fun pending(
        now: TunnelSettings,
        started: TunnelSettings,
        door: (String) -> String? = { AppCall.call("any.settings_pending", it) },
    ): List<TunnelSettings.PendingChange> {
        val argument = buildJsonObject {
            put("now", document(now))
            put("started", document(started))
        }
        val result: JsonObject? = try {
            // A null reply skips parsing. A reply that is not a JSON object makes jsonObject
            // throw, and the catch below turns that into no result.
            door(argument.toString())?.let { AppRegistry.parser.parseToJsonElement(it).jsonObject }
        } catch (e: Exception) {
            Timber.tag("AppRegistry").w("registry: %s failed err=%s", "any.settings_pending", e.javaClass.simpleName)
            null
        } catch (e: LinkageError) {
            Timber.tag("AppRegistry").w("registry: %s failed err=%s", "any.settings_pending", e.javaClass.simpleName)
            null
        }
        // A failed call, a null reply or a missing or non-array "pending" all read as no pending
        // changes.
        val words = (result?.get("pending") as? JsonArray) ?: return emptyList()
        // Keeps the daemon's order. Non-string elements are dropped, and a repeated word yields a
        // repeated entry.
        return words.mapNotNull { element ->
            TunnelSettings.PendingChange.entries.find { it.word == (element as? JsonPrimitive)?.contentOrNull }
        }
    }

    /**
     * Whether the stored payload enables always-on reconciliation: the core's
     * decoded `effective_on_demand` is present and anything but the literal
     * "never". A decode failure reads as off. [door] is injectable.
     */
    fun autoConnectOn(
        settings: TunnelSettings,
        door: (String) -> String? = { AppCall.call("any.settings_decode", it) },
    ): Boolean {
        val argument = buildJsonObject { put("text", settings.encode()) }
        val result: JsonObject? = try {
            door(argument.toString())?.let { AppRegistry.parser.parseToJsonElement(it).jsonObject }
        } catch (e: Exception) {
            Timber.tag("AppRegistry").w("registry: %s failed err=%s", "any.settings_decode", e.javaClass.simpleName)
            null
        } catch (e: LinkageError) {
            Timber.tag("AppRegistry").w("registry: %s failed err=%s", "any.settings_decode", e.javaClass.simpleName)
            null
        }
        val effective = result?.get("effective_on_demand")?.jsonPrimitive?.contentOrNull

        // A missing value reads as off; otherwise anything but "never" reads as on.
        return effective != null && effective != "never"
    }
}

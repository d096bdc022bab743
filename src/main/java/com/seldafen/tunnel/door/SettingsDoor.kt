package com.seldafen.tunnel.door

import com.seldafen.core.wire.OnDemandSetting
import com.seldafen.core.wire.TunnelSettings
import com.seldafen.jni.FvpnDoor
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import timber.log.Timber

/**
 * The `any.settings_decode` door. The stored value rides the round trip as
 * **text** and comes back as the settings model.
 */
object SettingsDoor {

    /**
     * Both public functions use this one round trip. A null here becomes default settings in
     * decode and NEVER in effectiveOnDemand.
     */
    private fun decoded(text: String?, door: (String) -> String?): JsonObject? {
        // A null text is sent as an explicit JSON null, not left out.
        val req = buildJsonObject { put("text", text?.let(::JsonPrimitive) ?: JsonNull) }
        // LinkageError is not an Exception, so it is caught on its own; both cases give null.
        return try {
            door(req.toString())?.let { Registry.parser.parseToJsonElement(it).jsonObject }
        } catch (e: Exception) {
            Timber.tag("NE").w("registry: %s failed err=%s", "any.settings_decode", e.javaClass.simpleName)
            null
        } catch (e: LinkageError) {
            Timber.tag("NE").w("registry: %s failed err=%s", "any.settings_decode", e.javaClass.simpleName)
            null
        }
    }

    /**
     * Decode one stored value; when the door refuses or its settings can't
     * be read, yields a default [TunnelSettings].
     */
    fun decode(
        text: String?,
        door: (String) -> String? = { FvpnDoor.call("any.settings_decode", it) },
    ): TunnelSettings =
        decoded(text, door)?.get("settings")?.let { it as? JsonObject }
            ?.let { TunnelSettings.of(it.toString()) }
            ?: TunnelSettings()

    /** The on-demand setting the brain computed for [settings]. */
    fun effectiveOnDemand(
        settings: TunnelSettings,
        door: (String) -> String? = { FvpnDoor.call("any.settings_decode", it) },
    ): OnDemandSetting =
        when (decoded(settings.encode(), door)?.get("effective_on_demand")?.jsonPrimitive?.contentOrNull) {
            "always" -> OnDemandSetting.ALWAYS
            "untrustedWiFi" -> OnDemandSetting.UNTRUSTED_WIFI
            else -> OnDemandSetting.NEVER
        }
}

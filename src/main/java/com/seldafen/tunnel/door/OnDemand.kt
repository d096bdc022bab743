package com.seldafen.tunnel.door

import com.seldafen.core.wire.OnDemandSetting
import com.seldafen.jni.FvpnDoor
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import timber.log.Timber

/**
 * The on-demand connect verdict, decided by the native door's
 * app.ondemand_decide verb.
 *
 * System observations (network, SSID) are inputs; nothing here reads
 * android.*, so it can be exercised with a fake [door].
 */
internal object OnDemand {
    /** The platform-facts snapshot the predicate gates on (door enum tags). */
    sealed class Net(internal val kind: String) {
        /**
         * Null fields mean unknown and are left out of the request.
         */
        data class Wifi(val open: Boolean?, val ssid: String?) : Net("wifi")
        data object Cellular : Net("cellular")
        data object Ethernet : Net("ethernet")
        data object Other : Net("other")
        data object None : Net("none")
    }

    /**
     * Ask the door for the connect verdict. Door failure or a missing verdict
     * yields `false`.
     */
    fun decide(
        setting: OnDemandSetting,
        killSwitch: Boolean,
        trusted: List<String>,
        net: Net,
        door: (String) -> String? = { FvpnDoor.call("app.ondemand_decide", it) },
    ): Boolean {
        val request = buildJsonObject {
            put("host", "android")
            put("kill_switch", killSwitch)
            put(
                "setting",
                when (setting) {
                    // The when is exhaustive, so a new OnDemandSetting will not compile until it
                    // gets a tag here.
                    OnDemandSetting.NEVER -> "never"
                    OnDemandSetting.UNTRUSTED_WIFI -> "untrusted_wifi"
                    OnDemandSetting.ALWAYS -> "always"
                },
            )
            // Sent in the given order; duplicates are not removed.
            put("trusted", JsonArray(trusted.map { JsonPrimitive(it) }))
            put(
                "net",
                buildJsonObject {
                    put("kind", net.kind)
                    // Only Wifi adds open and ssid; the other kinds send just their kind tag.
                    if (net is Net.Wifi) {
                        // An unknown value is omitted rather than sent as JSON null.
                        net.open?.let { put("open", it) }
                        net.ssid?.let { put("ssid", it) }
                    }
                },
            )
        }
        // LinkageError is caught too, so a missing or broken native library
        // counts as a failure.
        val verdict = try {
            door(request.toString())?.let { Registry.parser.parseToJsonElement(it).jsonObject }
        } catch (e: Exception) {
            Timber.tag("NE").w("registry: %s failed err=%s", "app.ondemand_decide", e.javaClass.simpleName)
            null
        } catch (e: LinkageError) {
            Timber.tag("NE").w("registry: %s failed err=%s", "app.ondemand_decide", e.javaClass.simpleName)
            null
        }
        // An absent or null "connect", or a primitive that is not a boolean, reads as false, the
        // same as a door failure.
        return verdict?.get("connect")?.jsonPrimitive?.booleanOrNull ?: false
    }
}

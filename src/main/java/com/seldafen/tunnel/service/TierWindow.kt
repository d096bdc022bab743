package com.seldafen.tunnel.service

import com.seldafen.core.wire.Tier
import com.seldafen.jni.FvpnDoor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * How long a recorded tier claim holds (door `app.tier_effective`): past its window the claim is
 * clamped down. A missing or unreadable answer reads as [Tier.FREE].
 */
internal object TierWindow {
    /** The tier a claim of [claimed], confirmed at [confirmedAt], still grants at [now] (Unix seconds). */
    fun effective(
        claimed: Tier,
        confirmedAt: Long,
        now: Long,
        door: (String) -> String? = { FvpnDoor.callApp("app.tier_effective", it) },
    ): Tier {
        val request = buildJsonObject {
            put("confirmed", claimed.wireValue)
            put("confirmed_at", confirmedAt)
            put("now", now)
        }
        val wire = try {
            door(request.toString())?.let { Json.parseToJsonElement(it).jsonObject["tier"]?.jsonPrimitive?.contentOrNull }
        } catch (e: Exception) {
            null
        } catch (e: LinkageError) {
            null
        }
        return Tier.entries.firstOrNull { it.wireValue == wire } ?: Tier.FREE
    }

    /** Whether a claim confirmed at [confirmedAt] is still inside its window at [now]. */
    fun trusted(confirmedAt: Long, now: Long): Boolean =
        effective(Tier.PREMIUM, confirmedAt, now) == Tier.PREMIUM
}

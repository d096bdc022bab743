package com.seldafen.tunnel.service

import com.seldafen.core.wire.Tier
import com.seldafen.jni.FvpnDoor
import com.seldafen.tunnel.door.Registry
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * How long a recorded tier claim is believed (door `app.tier_effective`): a claim confirmed at
 * `at` is clamped against `now`; without an answer it reads as [Tier.FREE].
 */
internal object TierWindow {
    /** The tier [claimed] at [at] still grants at [now]. */
    fun effective(
        claimed: Tier, at: Long, now: Long,
        door: (String) -> String? = { FvpnDoor.call("app.tier_effective", it) },
    ): Tier {
        val request = buildJsonObject {
            put("confirmed", claimed.wireValue)
            put("confirmed_at", at)
            put("now", now)
        }
        val wire = Registry.ask("app.tier_effective", request, door)
            ?.get("tier")?.jsonPrimitive?.contentOrNull
        return Tier.entries.firstOrNull { it.wireValue == wire } ?: Tier.FREE
    }

    /** Whether a claim confirmed at [at] is still trusted at [now]. */
    fun trusted(at: Long, now: Long): Boolean = effective(Tier.PREMIUM, at, now) == Tier.PREMIUM
}

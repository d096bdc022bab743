package com.seldafen.tunnel.service

import com.seldafen.core.wire.Tier
import com.seldafen.jni.FvpnDoor
import com.seldafen.tunnel.door.ConnectCalls
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The cached entitlement. [mintTier] clamps the tier claim through [TierWindow];
 * [carrierOk] runs the carrier gate on that clamped tier, passing [carrier] only while
 * the claim is still trusted.
 */
@Serializable
data class EntitlementRow(
    val tier: String,
    @SerialName("max_hops") val maxHops: Int = 1,
    val at: Long = 0,
    val carrier: String? = null,
    @SerialName("carrier_resets_at") val carrierResetsAt: Long = 0,
    val addons: String? = null,
) {
    fun carrierOk(
        now: Long = System.currentTimeMillis() / 1000,
        gate: (String) -> String? = { FvpnDoor.call("tunnel.carrier_gate", it) },
    ): Boolean {
        // A tier string matching no wire value falls back to FREE rather than failing.
        val t = Tier.entries.firstOrNull { it.wireValue == tier } ?: Tier.FREE
        val effective = TierWindow.effective(t, at, now)
        // Once the claim is no longer trusted, the carrier is dropped, so the gate decides on the
        // clamped tier alone.
        val trustedCarrier = if (TierWindow.trusted(at, now)) carrier else null
        return ConnectCalls.carrierGate(effective, trustedCarrier, gate)
    }

    /**
     * The tier a mint on this entitlement should request: the stored tier (or FREE when
     * unknown), clamped through [TierWindow] against the current time.
     */
    val mintTier: Tier
        get() {
            val t = Tier.entries.firstOrNull { it.wireValue == tier } ?: Tier.FREE
            // This is computed against the clock, in seconds, on every access, so two reads can
            // yield different tiers.
            return TierWindow.effective(t, at, System.currentTimeMillis() / 1000)
        }
}

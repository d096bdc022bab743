package com.seldafen.tunnel.door

import com.seldafen.core.wire.HopSetting
import kotlinx.serialization.json.JsonObject

/**
 * A typed request to the planner. Only [setting] is required; every other
 * input falls back to its default.
 */
data class PlanRequest(
    /** The hop setting the plan is built for. */
    val setting: HopSetting,
    /** Whether transit is allowed. */
    val viaTransit: Boolean = false,
    /** The market bundle; null when there is none. */
    val market: JsonObject? = null,
    /** The country code; null when unknown. */
    val cc: String? = null,
    /** Upper bound on the hop count; null when unbounded. */
    val maxHops: Int? = null,
    val dropped: Boolean = false,
    /** UDP is policed. */
    val udpPoliced: Boolean = false,
    val policed: Boolean = false,
    val carrierOk: Boolean = false,
    /** Rotation is enabled. */
    val rotationOn: Boolean = false,
    /** Extra capabilities. */
    val extraCaps: List<String> = emptyList(),
    /** Capabilities to add. */
    val capsAdd: List<String> = emptyList(),
    /** Force a fresh plan. */
    val replan: Boolean = false,
    val dedicated: Boolean = false,
)

@file:JvmName("DeviceApiKt")

package com.seldafen.tunnel.identity

import com.seldafen.core.wire.Tier
import kotlinx.serialization.json.Json

/** Lenient decoder for `GET /v1/me` bodies. */
private val ME_JSON = Json { ignoreUnknownKeys = true }

/**
 * Parse the carrier state off `GET /v1/me`; an unreadable body or an absent or empty state
 * is passed on as `null`, never thrown.
 */
fun parseMeCarrierState(body: String): String? {
    // Decode failures, a missing carrier and an empty state all reach CarrierLab.state as null.
    val state = runCatching {
        ME_JSON.decodeFromString(MeCarrierBody.serializer(), body).carrier?.state
    }.getOrNull()?.takeIf { it.isNotEmpty() }
    return CarrierLab.state(state)
}

/**
 * Parse the carrier reset time off `GET /v1/me`; an unreadable body or an absent carrier
 * gives 0.
 */
fun parseMeCarrierResetsAt(body: String): Long =
    CarrierLab.resetsAt(
        runCatching {
            // Decode failures and a missing carrier or resetsAt all reach CarrierLab.resetsAt as
            // 0.
            ME_JSON.decodeFromString(MeCarrierBody.serializer(), body).carrier?.resetsAt
        }.getOrNull() ?: 0L,
    )

/**
 * Parse the entitlement off `GET /v1/me`. An unrecognized tier string returns `null`
 * ("entitlement unknown") like a missing field.
 */
fun parseMeEntitlement(body: String): Pair<Tier, Int>? {
    val wire = runCatching {
        ME_JSON.decodeFromString(MeEntitlementWire.serializer(), body)
    }.getOrNull() ?: return null
    // The match against wireValue is exact and case-sensitive.
    val tier = Tier.entries.firstOrNull { it.wireValue == wire.tier } ?: return null
    // A maxHops of zero or less is raised to 1, so -3 becomes 1.
    return tier to wire.maxHops.coerceAtLeast(1)
}

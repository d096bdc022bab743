@file:JvmName("LocationsUiStateKt")

package com.seldafen.app.locations

import com.seldafen.core.wire.Tier
import com.seldafen.tunnel.identity.CatalogLocation

/** The tier used for gating; no tier means [Tier.FREE]. */
fun effectiveTier(tier: Tier?): Tier = tier ?: Tier.FREE

/** Whether the row is above the account's tier (→ show lock + disable). */
fun LocationsUiState.isLocked(location: CatalogLocation): Boolean =
    location.minTier > effectiveTier

/** Uses the engine-reported network reachability. */
fun LocationsUiState.isUnreachable(location: CatalogLocation): Boolean =
    location.unreachable

package com.seldafen.app.locations

import android.content.Context
import com.seldafen.core.wire.Tier
import com.seldafen.tunnel.identity.CatalogLocation
import com.seldafen.tunnel.identity.LocationChoice
import com.seldafen.tunnel.identity.TunnelCatalog

/**
 * Resolves a substitute for [failedId]: the id picked by [LocationChoice.fallback], mapped back to
 * its [CatalogLocation] in the cached catalog. No cache, no picked id or no matching location yields
 * null.
 */
suspend fun alternativeFor(
    context: Context,
    failedId: String,
    better: Pair<String, String>?,
    tier: Tier,
): CatalogLocation? {
    // The better pair is used only when its first id equals failedId, and isSmart is set only for
    // the literal id "smart".
    val replacement =
        LocationChoice.fallback(
            context = context,
            failed = failedId,
            better = better?.takeIf { it.first == failedId }?.second,
            smart = failedId == "smart",
            tier = tier,
        ) ?: return null

    // The first catalog location whose id equals the picked id wins.
    return TunnelCatalog.cached(context)?.locations?.firstOrNull { it.id == replacement }
}

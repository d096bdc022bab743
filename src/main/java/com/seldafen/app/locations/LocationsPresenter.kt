package com.seldafen.app.locations

import com.seldafen.app.R
import com.seldafen.app.l10n.L10n
import com.seldafen.core.wire.Tier
import com.seldafen.tunnel.identity.CatalogLocation

/**
 * Composes the displayed Locations screen state.
 */
internal object LocationsPresenter {
    /**
     * catalogIsEmpty reads the unfiltered list, so a query with no matches is not mistaken for an
     * empty catalog. While a mesh exit is active, no row is marked current.
     */
    fun present(
        confirmed: List<CatalogLocation>,
        hasLoadedOnce: Boolean,
        catalogUnsigned: Boolean,
        query: String,
        tier: Tier?,
        currentLocationId: String?,
        meshExitActive: Boolean = false,
    ): LocationsUiState = LocationsUiState(
        rows = LocationSearch.filter(confirmed, query),
        catalogIsEmpty = confirmed.isEmpty(),
        hasLoadedOnce = hasLoadedOnce,
        catalogUnsigned = catalogUnsigned,
        query = query,
        effectiveTier = effectiveTier(tier),
        currentLocationId = currentLocationId.takeUnless { meshExitActive },
    )

    /**
     * The Smart Location leads the displayed rows.
     */
    fun leadingRows(state: LocationsUiState): List<CatalogLocation> =
        listOf(SMART_LOCATION) + state.rows
}

/**
 * Presentation strings for a catalog row: availability gate, else the locked copy
 * when the tier requires a plan, else country · load · tags.
 */

/**
 * Second-line detail text for a row. [locked] is true when the account tier does not
 * meet the location's minimum. [unreachable] takes precedence over everything else.
 */
fun rowSubtitle(location: CatalogLocation, locked: Boolean, unreachable: Boolean = false): String {
    // Unreachable wins over locked and offline, so a locked row that is unreachable shows only the
    // reachability text.
    if (unreachable) return L10n.str(R.string.locations_unreachable_from_network)
    if (locked) {
        val base = L10n.str(R.string.locations_included_with_premium)
        // A locked row still says when it isn't live, by appending the fragment to the premium
        // copy.
        return if (location.isLive) base else
            "$base · ${L10n.str(R.string.locations_not_accepting_connections_fragment)}"
    }
    if (!location.isLive) return L10n.str(R.string.locations_not_accepting_connections)
    // An empty countryName falls back to the raw country value.
    val parts = mutableListOf(location.countryName.ifEmpty { location.country })
    // Null or zero load is omitted. For example, 42 adds the formatted "42" load part.
    location.loadPercent?.takeIf { it > 0 }?.let { parts.add(L10n.str(R.string.locations_load_percent, it)) }
    // Tags containing ':' are key/value metadata, not display labels.
    location.tags.filterNot { it.contains(':') }.takeIf { it.isNotEmpty() }
        ?.let { parts.add(it.joinToString(" · ")) }
    return parts.joinToString(" · ")
}

/** The dropdown's three usage rows, or null when there is no load or no load detail. */
internal fun serverLoadBreakdown(location: CatalogLocation): List<ServerLoadRow>? {
    // Both loadPercent and loadDetail must be present, or no dropdown is shown.
    if (location.loadPercent == null) return null
    val d = location.loadDetail ?: return null
    return listOf(
        ServerLoadRow(ServerLoadCopy.CPU, d.cpu),
        ServerLoadRow(ServerLoadCopy.NETWORK, d.network),
        ServerLoadRow(ServerLoadCopy.CONNECTIONS, d.connections),
    )
}

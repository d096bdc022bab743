package com.seldafen.app.locations

import com.seldafen.core.wire.Tier
import com.seldafen.tunnel.identity.CatalogLocation

/**
 * Composes the displayed Locations screen state.
 */
internal object LocationsPresenter {
    /**
     * noCatalogEver reads the unfiltered list, so a query with no matches is not mistaken for an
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
        noCatalogEver = confirmed.isEmpty(),
        hasLoadedOnce = hasLoadedOnce,
        signedOutNoCache = catalogUnsigned,
        query = query,
        tier = tier.effectiveTier(),
        currentLocationId = currentLocationId.takeUnless { meshExitActive },
    )

    /**
     * The Smart Location leads the displayed rows.
     */
    fun leadingRows(state: LocationsUiState): List<CatalogLocation> =
        listOf(SMART_LOCATION) + state.rows
}

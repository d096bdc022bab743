package com.seldafen.app.locations

import com.seldafen.core.wire.Tier
import com.seldafen.tunnel.identity.CatalogLocation

/**
 * The screen's complete view state. Everything the screen draws is derivable from
 * this.
 */
data class LocationsUiState(
    /** The catalog rows to show. */
    val rows: List<CatalogLocation>,
    /** True when there is no usable catalog. */
    val catalogIsEmpty: Boolean,
    /** False until the first catalog delivery. */
    val hasLoadedOnce: Boolean,
    val catalogUnsigned: Boolean,
    val query: String,
    /** The account tier used for gating. */
    val effectiveTier: Tier,
    /** The current location's id, if any. */
    val currentLocationId: String?,
) {
    companion object {
        /**
         * Start state before any catalog arrives. hasLoadedOnce false separates "still loading"
         * from "empty catalog". The tier defaults to FREE, matching effectiveTier(null).
         */
        val EMPTY = LocationsUiState(
            rows = emptyList(),
            catalogIsEmpty = true,
            hasLoadedOnce = false,
            catalogUnsigned = false,
            query = "",
            effectiveTier = Tier.FREE,
            currentLocationId = null,
        )
    }
}

package com.seldafen.app.locations

import com.seldafen.tunnel.identity.CatalogLocation

/**
 * One country under a continent. [isFlat] is true when the country offers at most one city.
 */
data class LocationCountryGroup(
    val name: String,
    val cities: List<CatalogLocation>,
) {
    /**
     * An empty city list also counts as flat.
     */
    val isFlat: Boolean get() = cities.size <= 1
}

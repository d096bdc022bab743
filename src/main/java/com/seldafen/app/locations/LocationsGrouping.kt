package com.seldafen.app.locations

import com.seldafen.app.R
import com.seldafen.app.l10n.L10n
import com.seldafen.tunnel.identity.CatalogLocation

/**
 * Groups a confirmed location set by continent, and continent → country.
 */
object LocationsGrouping {

    /**
     * Re-resolved on every access rather than captured once.
     */
    private val ELSEWHERE get() = L10n.str(R.string.locations_elsewhere)

    /**
     * Continent → its locations, continents sorted alphabetically (locations
     * with no continent go under "Elsewhere"), locations sorted by city within
     * a continent.
     */
    fun byContinent(
        locations: List<CatalogLocation>,
    ): List<Pair<String, List<CatalogLocation>>> {
        // Empty continent names fall under the localized Elsewhere label, which then sorts
        // alphabetically with the rest rather than being pinned last.
        val grouped = locations.groupBy { it.continentName.ifEmpty { ELSEWHERE } }
        // Natural String order is case-sensitive; sortedBy is stable, so locations in the same
        // city keep their input order.
        return grouped.toSortedMap().map { (k, v) -> k to v.sortedBy { it.city } }
    }

    /**
     * The phone drill-in hierarchy: continent → country → locations.
     * Continents alphabetical, countries alphabetical within a continent,
     * locations by city within a country.
     */
    fun forPhone(locations: List<CatalogLocation>): List<LocationContinentGroup> =
        byContinent(locations).map { (continent, continentLocations) ->
            LocationContinentGroup(
                name = continent,
                countries = continentLocations
                    .groupBy { it.countryName.ifEmpty { it.country } }
                    .toSortedMap()
                    .map { (country, countryLocations) ->
                        LocationCountryGroup(
                            name = country,
                            cities = countryLocations.sortedBy { it.city },
                        )
                    },
            )
        }
}

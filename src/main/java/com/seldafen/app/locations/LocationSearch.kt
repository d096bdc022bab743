package com.seldafen.app.locations

import com.seldafen.tunnel.identity.CatalogLocation

/**
 * Filters the catalog by a free-text query matched case-insensitively against location ids,
 * cities, country/continent codes and names, and tags.
 */
object LocationSearch {
    /**
     * A blank query returns the input unchanged.
     */
    fun filter(
        locations: List<CatalogLocation>,
        query: String,
    ): List<CatalogLocation> {
        // Trimming lets a padded query still match, and a whitespace-only query returns every
        // location.
        val needle = query.trim()
        if (needle.isEmpty()) return locations
        return locations.filter { it.matches(needle) }
    }

    /**
     * This is a substring match on any single field or tag, so a short query can match many
     * locations.
     */
    private fun CatalogLocation.matches(query: String): Boolean =
        (
            listOf(
                id,
                city,
                cityCode,
                country,
                countryName,
                continent,
                continentName,
            ) + tags
        ).any { it.contains(query, ignoreCase = true) }
}

package com.seldafen.app.locations

/** One continent with its countries. */
data class LocationContinentGroup(
    val name: String,
    val countries: List<LocationCountryGroup>,
)

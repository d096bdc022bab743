package com.seldafen.tunnel.identity

/**
 * The verified catalog plus the active registration's country, or null while there is no
 * verified catalog yet.
 */
internal suspend fun TunnelIdentity.catalogWithCountry(): Pair<VerifiedCatalog, String>? {
    // Without a cached catalog, return null before the country is read.
    val verified = catalog.cachedCatalog() ?: return null
    return verified to countryCode()
}

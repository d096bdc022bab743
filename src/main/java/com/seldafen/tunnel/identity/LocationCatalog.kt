/*
 * Bundles catalog locations, optional IP pools and their publish and expiry epoch-second
 * timestamps.
 */
package com.seldafen.tunnel.identity

data class LocationCatalog(
    val locations: List<CatalogLocation>,
    val publishedAtEpochSeconds: Long,
    val expiresAtEpochSeconds: Long,
    val ipPools: List<CatalogIpPool> = emptyList(),
)

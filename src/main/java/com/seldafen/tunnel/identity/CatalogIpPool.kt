package com.seldafen.tunnel.identity

/**
 * One catalog pool's display identity: its id and location.
 */
data class CatalogIpPool(val id: String, val city: String, val country: String, val state: String)

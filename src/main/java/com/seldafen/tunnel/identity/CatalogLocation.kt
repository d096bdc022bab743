/*
 * Holds one catalog location's place names and codes, its minimum tier, status, hop limit, tags
 * and optional load figures. It counts as live only when status is exactly "live".
 */
package com.seldafen.tunnel.identity

import com.seldafen.core.wire.Tier

data class CatalogLocation(
    val id: String,
    val city: String,
    val cityCode: String,
    val country: String,
    val countryName: String,
    val continent: String,
    val continentName: String,
    val minTier: Tier,
    val status: String,
    val maxHops: Int,
    val tags: List<String>,
    val loadPercent: Int?,
    val loadDetail: LoadDetail?,
    val unreachable: Boolean = false,
    val freeSmart: Boolean = false,
) {
    val isLive: Boolean get() = status == "live"
}

/*
 * Turns a rows JSON object into a LocationCatalog. It decodes the object into wire types, maps
 * each row to a CatalogLocation and maps each IP pool to a CatalogIpPool. If decoding fails, the
 * result is null rather than an exception.
 */
package com.seldafen.tunnel.identity

import com.seldafen.core.wire.Tier
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Unknown keys are ignored, so extra fields in the rows do not make decoding fail.
 */
private val ROWS_JSON = Json { ignoreUnknownKeys = true }

internal fun catalogFromRows(rows: JsonObject): LocationCatalog? {
    val wire = runCatching { ROWS_JSON.decodeFromJsonElement(RowsWire.serializer(), rows) }.getOrNull()
        ?: return null
    // mapNotNull drops every row that locationOf rejects, so the catalog can hold fewer locations
    // than there are rows.
    val locations = wire.locations.mapNotNull { locationOf(it) }
    return LocationCatalog(
        locations = locations,
        publishedAtEpochSeconds = wire.generatedAt,
        expiresAtEpochSeconds = wire.expiresAt,
        ipPools = wire.ipPools.map { CatalogIpPool(it.id, it.city, it.country, it.state) },
    )
}

/** Rows with an unknown tier are dropped. */
private fun locationOf(r: RowWire): CatalogLocation? {
    val tier = Tier.entries.firstOrNull { it.wireValue == r.minTier } ?: return null
    // Load becomes a whole percent only when it is positive: 0.456 gives 45, 1.5 gives 150 clamped
    // to 100, and 0 gives null.
    return CatalogLocation(
        id = r.id,
        city = r.city,
        cityCode = r.cityCode,
        country = r.country,
        countryName = r.countryName,
        continent = r.continent,
        continentName = r.continentName,
        minTier = tier,
        status = r.status,
        maxHops = r.maxHops,
        tags = r.tags,
        loadPercent = r.load.takeIf { it > 0f }?.let { (it * 100).toInt().coerceIn(0, 100) },
        loadDetail = parseLoadDetail(r.loadDetail),
        unreachable = r.unreachable,
        // Only an unquoted `true` literal sets the flag; any other shape decodes as false.
        freeSmart = (r.freeSmart as? JsonPrimitive)?.let { !it.isString && it.content == "true" } ?: false,
    )
}

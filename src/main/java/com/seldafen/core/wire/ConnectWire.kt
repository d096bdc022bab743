package com.seldafen.core.wire

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

// Pure helpers for the connect wire contract. All JSON deserialization goes through
// kotlinx.serialization.json. DenyBody carries extra fields safely via ignoreUnknownKeys.
object ConnectWire {

    // Only `better.location` is consumed here; other fields are ignored via
    // ignoreUnknownKeys so a richer server response never fails parsing.
    @Serializable private data class Better(val location: String = "")
    /**
     * Defaults let a body missing error or better still decode; a missing error then fails the
     * no_candidate check.
     */
    @Serializable private data class DenyBody(
        val error: String = "",
        val better: Better? = null,
    )

    private val denyJson = Json { ignoreUnknownKeys = true }

    // True when the route was added for a reach fallback (reason == "reach").
    fun routeAddedForReach(reason: String?): Boolean = reason == "reach"

    // Parses a "no_candidate" deny body for an advisory better node (`better.location`).
    // Returns null when absent/empty/unparseable or error != "no_candidate".
    fun betterLocation(errorBody: String): String? = try {
        val body = denyJson.decodeFromString<DenyBody>(errorBody)
        if (body.error != "no_candidate") null else body.better?.location?.takeIf { it.isNotEmpty() }
    } catch (e: IllegalArgumentException) {
        null
    }
}

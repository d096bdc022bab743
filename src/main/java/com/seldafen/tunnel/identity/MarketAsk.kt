package com.seldafen.tunnel.identity

import kotlinx.serialization.json.JsonObject

/**
 * A market read: the country code [cc] plus its market [row], which may be null.
 */
data class MarketAsk(val cc: String, val row: JsonObject?)

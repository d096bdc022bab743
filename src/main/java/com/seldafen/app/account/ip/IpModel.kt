/*
 * Null-tolerant helpers pull strings, longs and lists from kotlinx JSON without throwing on absent
 * or differently typed fields.
 */
package com.seldafen.app.account.ip

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

// Null-safe primitive accessors — tolerant of unknown/missing/typed-diff fields.
internal fun JsonObject.str(k: String): String? =
    (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

/**
 * A quoted "42" gives null and a bare 42 gives 42L, while fractional values also give null.
 */
internal fun JsonObject.long(k: String): Long? =
    (this[k] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull

/**
 * Lets callers iterate a missing array as empty.
 */
internal fun JsonArray?.orEmpty(): List<JsonElement> = this ?: emptyList()

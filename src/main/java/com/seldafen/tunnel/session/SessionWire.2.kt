package com.seldafen.tunnel.session

import com.seldafen.core.wire.ReasonCode
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/** The reason code whose wire id is [id]; null when [id] is null or matches none. */
fun reasonOf(id: String?): ReasonCode? = id?.let { want -> ReasonCode.entries.firstOrNull { it.id == want } }

/**
 * Objects, arrays and JSON null all give null rather than the text "null".
 */
internal fun JsonElement.str(): String? = (this as? JsonPrimitive)?.let { if (it is JsonNull) null else it }?.contentOrNull

/**
 * Null for JSON null, objects, arrays, or content that does not parse as an Int.
 */
internal fun JsonElement.int(): Int? = (this as? JsonPrimitive)?.let { if (it is JsonNull) null else it }?.intOrNull

internal fun JsonElement.long(): Long? = (this as? JsonPrimitive)?.let { if (it is JsonNull) null else it }?.longOrNull

/**
 * Unlike the others this never returns null: JSON null, non-primitives and non-boolean content all
 * read as false.
 */
internal fun JsonElement.bool(): Boolean = (this as? JsonPrimitive)?.booleanOrNull ?: false

internal fun JsonElement.obj(): JsonObject? = this as? JsonObject

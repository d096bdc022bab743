package com.seldafen.tunnel.identity

import android.content.Context
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.floatOrNull
import kotlin.math.roundToInt

/**
 * Parses the `cpu`, `net` and `fill` fractions into rounded 0–100 percents.
 * A non-object element, or a missing or invalid value for any key, yields
 * null for the whole result.
 */
fun parseLoadDetail(element: JsonElement?): LoadDetail? {
    val root = element as? JsonObject ?: return null
    val cpu = fraction(root, "cpu") ?: return null
    val net = fraction(root, "net") ?: return null
    val fill = fraction(root, "fill") ?: return null
    // Each fraction rounds half up. For example, 0.456 becomes 46 and 0.125 becomes 13.
    return LoadDetail(
        (cpu * 100).roundToInt(),
        (net * 100).roundToInt(),
        (fill * 100).roundToInt(),
    )
}

/**
 * A key's value as a finite fraction in 0..1, else null. Only unquoted
 * numeric primitives pass; strings are rejected.
 */
private fun fraction(obj: JsonObject, key: String): Float? {
    val primitive = obj[key] as? JsonPrimitive ?: return null
    // A quoted number such as "0.5" is rejected here, even though floatOrNull would parse it.
    if (primitive.isString) return null
    val value = primitive.floatOrNull ?: return null
    // NaN and infinities are rejected. Both ends of the range pass, so 0 gives 0 and 1 gives 100.
    return value.takeIf { it.isFinite() && it in 0f..1f }
}

/**
 * The country of the first configured locale, or empty if it has none.
 */
internal fun countryCode(context: Context): String =
    context.resources.configuration.locales[0].country.orEmpty()

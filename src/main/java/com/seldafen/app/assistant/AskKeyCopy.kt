/*
 * Builds AskKeyText lookups backed by Android resources. A key maps through AskKeyCopyIds to a
 * plural or string id, and the resource text is fetched. Its {name} placeholders are then filled
 * from the params map. Under right-to-left layout, some parameter strings are first wrapped in
 * directional isolates.
 */
package com.seldafen.app.assistant

import android.content.res.Resources

/**
 * Resolves [AskKeyText] from keys using string resources.
 */
object AskKeyCopy {

    private val PARAM = Regex("""\{(\w+)\}""")
    private val NO_ARGS: Array<Any> = emptyArray()

    /**
     * A placeholder with no matching param stays as written, so "{n} left" with empty params stays
     * "{n} left".
     */
    fun substitute(template: String, params: Map<String, Any>): String =
        PARAM.replace(template) { m -> params[m.groupValues[1]]?.toString() ?: m.value }

    private val LTR_KEYS = setOf("price", "amount", "remaining", "cap")

    fun forResources(resources: Resources): AskKeyText = AskKeyText { key, params ->
        val plural = AskKeyCopyIds.plurals[key]
        val format = when {
            plural != null -> {
                // The count comes from the param named by plural.second, and defaults to 1 when
                // that param is missing or not a Number.
                val quantity = (params[plural.second] as? Number)?.toInt() ?: 1
                resources.getQuantityString(plural.first, quantity, *NO_ARGS)
            }
            AskKeyCopyIds.strings[key] != null ->
                resources.getString(AskKeyCopyIds.strings[key]!!, *NO_ARGS)
            else -> null
        } ?: return@AskKeyText null
        val final = if (resources.configuration.layoutDirection ==
            android.util.LayoutDirection.RTL) isolate(params) else params
        substitute(format, final)
    }

    /**
     * Only String values under LTR_KEYS are wrapped, so "€5" as price becomes LRI+"€5"+PDI, and
     * numbers pass through unchanged.
     */
    internal fun isolate(params: Map<String, Any>): Map<String, Any> =
        params.mapValues { (key, value) ->
            if (key in LTR_KEYS && value is String)
                "\u2066$value\u2069"  // LRI … PDI
            else value
        }

}

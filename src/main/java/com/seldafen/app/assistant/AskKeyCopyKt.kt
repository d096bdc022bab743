/*
 * Compose helpers over AskKeyText. A lookup supplied through LocalAskKeyText wins; otherwise one
 * is built from the current resources. render resolves nested CopyRef params depth-first before
 * looking up the outer key. textOr substitutes a fallback for unknown keys.
 */
@file:JvmName("AskKeyCopyKt")

package com.seldafen.app.assistant

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext

val LocalAskKeyText: ProvidableCompositionLocal<AskKeyText?> = compositionLocalOf<AskKeyText?> { null }

fun AskKeyText.text(key: String): String? = text(key, emptyMap())

@Composable
fun rememberAskKeyText(): AskKeyText {
    val provided = LocalAskKeyText.current
    if (provided != null) return provided
    val context = LocalContext.current
    val res = context.resources
    val configuration = LocalConfiguration.current
    // The configuration is a key here, so a locale or layout-direction change rebuilds the lookup.
    return remember(res, configuration) { AskKeyCopy.forResources(res) }
}

fun AskKeyText.render(ref: CopyRef): String? {
    val resolved = ref.params.mapValues { (_, v) ->
        when (v) {
            is CopyRef -> render(v) ?: return null
            else -> v
        }
    }
    return text(ref.key, resolved)
}

fun AskKeyText.textOr(
    key: String,
    fallback: String,
    params: Map<String, Any> = emptyMap(),
): String = text(key, params) ?: fallback

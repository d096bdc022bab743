/*
 * Exposes whether system animations are switched off as Compose state. The initial value comes
 * from the global animator duration scale, remembered per ContentResolver. While in composition, a
 * content observer re-reads the setting on each change and is unregistered on dispose.
 */
package com.seldafen.app.design

import android.content.ContentResolver
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/**
 * The scale defaults to 1 when unset, so only an explicit 0 counts as off; a scale such as 0.5
 * still animates.
 */
internal fun animationsAreOff(resolver: ContentResolver): Boolean =
    Settings.Global.getFloat(resolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f

@Composable
fun rememberReduceMotion(): State<Boolean> {
    val resolver = LocalContext.current.contentResolver
    // Keyed on the resolver, so a different resolver re-reads the setting instead of keeping a
    // stale value.
    val reduceMotion = remember(resolver) { mutableStateOf(animationsAreOff(resolver)) }
    DisposableEffect(resolver) {
        // The main-looper handler delivers onChange on the main thread, where the state is
        // written.
        val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) {
                reduceMotion.value = animationsAreOff(resolver)
            }
        }
        resolver.registerContentObserver(
            Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE), false, observer,
        )
        onDispose { resolver.unregisterContentObserver(observer) }
    }
    return reduceMotion
}

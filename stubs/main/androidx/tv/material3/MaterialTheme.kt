// A small stand-in for androidx.tv:tv-material, which the package registry doesn't serve: the theme that carries a
// tv-material3 ColorScheme to the TV components, built on Compose runtime.
package androidx.tv.material3

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable

/** Provides [colorScheme] to the tv-material3 components inside [content]. */
@Composable
fun MaterialTheme(
    colorScheme: ColorScheme,
    content: @Composable () -> Unit,
) {
    CompositionLocalProvider(LocalColorScheme provides colorScheme, content = content)
}

/** The current theme's values. */
object MaterialTheme {
    val colorScheme: ColorScheme
        @Composable
        @ReadOnlyComposable
        get() = LocalColorScheme.current
}

// A small stand-in for androidx.tv:tv-material, which the package registry doesn't serve: the colour roles TvChrome.kt
// maps the phone scheme onto, built on Compose runtime.
package androidx.tv.material3

import androidx.compose.runtime.Immutable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** The tv-material3 colour roles, one [Color] each. */
@Immutable
class ColorScheme(
    val primary: Color,
    val onPrimary: Color,
    val primaryContainer: Color,
    val onPrimaryContainer: Color,
    val inversePrimary: Color,
    val secondary: Color,
    val onSecondary: Color,
    val secondaryContainer: Color,
    val onSecondaryContainer: Color,
    val tertiary: Color,
    val onTertiary: Color,
    val tertiaryContainer: Color,
    val onTertiaryContainer: Color,
    val background: Color,
    val onBackground: Color,
    val surface: Color,
    val onSurface: Color,
    val surfaceVariant: Color,
    val onSurfaceVariant: Color,
    val surfaceTint: Color,
    val inverseSurface: Color,
    val inverseOnSurface: Color,
    val error: Color,
    val onError: Color,
    val errorContainer: Color,
    val onErrorContainer: Color,
    val border: Color,
    val borderVariant: Color,
    val scrim: Color,
)

/** The scheme [MaterialTheme] provides; read through [MaterialTheme.colorScheme]. */
internal val LocalColorScheme = staticCompositionLocalOf<ColorScheme> {
    error("No tv-material3 ColorScheme: wrap the content in androidx.tv.material3.MaterialTheme")
}

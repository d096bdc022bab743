/*
 * Builds the app's Material3 theme. fvpnColorScheme maps light or dark color resources onto the
 * ColorScheme roles through an injected lookup, and rememberFvpnColorScheme supplies a
 * Context-backed lookup and caches the result. FvpnTheme wraps content in MaterialTheme with that
 * scheme, FvpnShapes and FvpnTypography, and provides the extended colors through a private
 * composition local that FvpnTheme.extendedColors reads. StateSignal roles draw on both sources,
 * so they get the resource-backed warning color only when they are resolved inside FvpnTheme
 * content.
 */
package com.seldafen.app.design

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import com.seldafen.app.R

/**
 * Resolves the current [FvpnExtendedColors] from the composition. Mirrors the
 * `MaterialTheme.colorScheme` accessor pattern so feature code reads design tokens by name.
 */
object FvpnTheme {
    /**
     * Outside an FvpnTheme content block this yields the default factory's fallback value, not the
     * resource color.
     */
    val extendedColors: FvpnExtendedColors
        @Composable
        @ReadOnlyComposable
        get() = LocalFvpnExtendedColors.current
}

/**
 * The factory runs only when no provider is present above the reader.
 */
private val LocalFvpnExtendedColors = staticCompositionLocalOf {
    FvpnExtendedColors(warning = Color(0xFFFA9200))
}

/**
 * Private and used only for the Faint role; it has no light or dark variant, so both themes get
 * the same color.
 */
private val TextTertiary = Color(0xFF737373)

/**
 * Extra small and small share one radius, as do large and extra large, so components using either
 * size of a pair look alike.
 */
val FvpnShapes = Shapes(
    extraSmall = RoundedCornerShape(6.dp),
    small = RoundedCornerShape(6.dp),
    medium = RoundedCornerShape(8.dp),
    large = RoundedCornerShape(10.dp),
    extraLarge = RoundedCornerShape(10.dp),
)

/**
 * Pure: maps every Material3 role to an fv_* color resource.
 * `token(resId)` resolves a color resource id to a [Color].
 */
fun fvpnColorScheme(dark: Boolean, token: (Int) -> Color): ColorScheme {
    // The light or dark id is chosen before resolving, so each role costs one token lookup.
    fun pick(lightId: Int, darkId: Int) = token(if (dark) darkId else lightId)
    val primary = pick(R.color.fv_primary_light, R.color.fv_primary_dark)
    val onSurface = pick(R.color.fv_on_surface_light, R.color.fv_on_surface_dark)
    val onSurfaceVariant = pick(R.color.fv_on_surface_variant_light, R.color.fv_on_surface_variant_dark)
    val background = pick(R.color.fv_background_light, R.color.fv_background_dark)
    val surface = pick(R.color.fv_surface_light, R.color.fv_surface_dark)
    val surfaceContainer = pick(R.color.fv_surface_container_light, R.color.fv_surface_container_dark)
    // Light mode has no separate high-container resource and reuses surfaceContainer. The same
    // value also feeds surfaceContainerHighest and, in dark mode, surfaceBright.
    val surfaceContainerHigh = if (dark) token(R.color.fv_surface_container_high_dark) else surfaceContainer
    val error = token(R.color.fv_error)
    val secondary = pick(R.color.fv_secondary_light, R.color.fv_secondary_dark)
    val tertiary = pick(R.color.fv_tertiary_light, R.color.fv_tertiary_dark)

    // Many on-colors reuse onSurface and many containers reuse surface rather than having their
    // own resources. inversePrimary passes the ids swapped, so light mode gets the dark primary.
    // The Fixed roles ignore dark and use fixed ids, so they match in both modes.
    return ColorScheme(
        primary = primary,
        onPrimary = pick(R.color.fv_on_primary_light, R.color.fv_on_primary_dark),
        primaryContainer = pick(R.color.fv_primary_container_light, R.color.fv_primary_container_dark),
        onPrimaryContainer = onSurface,
        inversePrimary = pick(R.color.fv_primary_dark, R.color.fv_primary_light),
        secondary = secondary,
        onSecondary = onSurface,
        secondaryContainer = surface,
        onSecondaryContainer = onSurface,
        tertiary = tertiary,
        onTertiary = onSurface,
        tertiaryContainer = surface,
        onTertiaryContainer = onSurface,
        background = background,
        onBackground = onSurface,
        surface = surface,
        onSurface = onSurface,
        surfaceVariant = surface,
        onSurfaceVariant = onSurfaceVariant,
        surfaceTint = surface,
        inverseSurface = onSurface,
        inverseOnSurface = surface,
        error = error,
        onError = Color.White,
        errorContainer = surface,
        onErrorContainer = error,
        outline = pick(R.color.fv_outline_control_light, R.color.fv_outline_control_dark),
        outlineVariant = pick(R.color.fv_outline_light, R.color.fv_outline_dark),
        scrim = Color.Black,
        surfaceBright = if (dark) surfaceContainerHigh else surface,
        surfaceDim = if (dark) background else surfaceContainer,
        surfaceContainer = surfaceContainer,
        surfaceContainerHigh = surfaceContainerHigh,
        surfaceContainerHighest = surfaceContainerHigh,
        surfaceContainerLow = if (dark) surface else background,
        surfaceContainerLowest = if (dark) background else surface,
        primaryFixed = token(R.color.fv_primary_container_light),
        primaryFixedDim = token(R.color.fv_primary_dark),
        onPrimaryFixed = token(R.color.fv_on_surface_light),
        onPrimaryFixedVariant = token(R.color.fv_on_surface_variant_light),
        secondaryFixed = token(R.color.fv_surface_container_light),
        secondaryFixedDim = token(R.color.fv_secondary_dark),
        onSecondaryFixed = token(R.color.fv_on_surface_light),
        onSecondaryFixedVariant = token(R.color.fv_on_surface_variant_light),
        tertiaryFixed = token(R.color.fv_surface_container_light),
        tertiaryFixedDim = token(R.color.fv_tertiary_dark),
        onTertiaryFixed = token(R.color.fv_on_surface_light),
        onTertiaryFixedVariant = token(R.color.fv_on_surface_variant_light),
    )
}

@Composable
fun rememberFvpnColorScheme(dark: Boolean): ColorScheme {
    val context = LocalContext.current
    // Keyed on dark and context, so the scheme is rebuilt only when the mode flips or a different
    // context is supplied. Context.getColor resolves each id for that context's configuration.
    return remember(dark, context) { fvpnColorScheme(dark) { id -> Color(context.getColor(id)) } }
}

@Composable
fun FvpnTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val colorScheme = rememberFvpnColorScheme(darkTheme)
    // Unlike the scheme, the warning color has a single id resolved by colorResource against the
    // current configuration rather than darkTheme. A forced darkTheme that differs from the system
    // setting therefore does not switch it.
    CompositionLocalProvider(
        LocalFvpnExtendedColors provides FvpnExtendedColors(
            warning = colorResource(R.color.fv_warning),
        ),
    ) {
        MaterialTheme(
            colorScheme = colorScheme,
            shapes = FvpnShapes,
            typography = FvpnTypography,
            content = content,
        )
    }
}

/** Maps a state role to its theme color. */
@Composable
fun StateSignal.Role.toColor(): Color = when (this) {
    // Most roles read MaterialTheme.colorScheme and follow the nearest MaterialTheme. Faint uses
    // the fixed private color and Caution the extended warning color.
    StateSignal.Role.Off -> MaterialTheme.colorScheme.outlineVariant
    StateSignal.Role.Neutral -> MaterialTheme.colorScheme.onSurface
    StateSignal.Role.Dim -> MaterialTheme.colorScheme.onSurfaceVariant
    StateSignal.Role.Faint -> TextTertiary
    StateSignal.Role.Protected -> MaterialTheme.colorScheme.primary
    StateSignal.Role.Caution -> FvpnTheme.extendedColors.warning
    StateSignal.Role.Severe -> MaterialTheme.colorScheme.error
}

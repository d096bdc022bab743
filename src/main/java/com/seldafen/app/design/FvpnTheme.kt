package com.seldafen.app.design

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

/**
 * Resolves the current [FvpnExtendedColors] from the composition. Mirrors the
 * `MaterialTheme.colorScheme` accessor pattern so feature code reads design tokens by name.
 */
object FvpnTheme {
    val extendedColors: FvpnExtendedColors
        /**
         * Only reads a composition local, so the getter is marked read-only composable.
         */
        @Composable
        @ReadOnlyComposable
        get() = LocalFvpnExtendedColors.current
}

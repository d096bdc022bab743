package com.seldafen.app.design

import androidx.compose.ui.graphics.Color

/**
 * Extended design tokens the Material3 [androidx.compose.material3.ColorScheme] does not model.
 * Resolved via [FvpnTheme.extendedColors].
 */
data class FvpnExtendedColors(
    /** Warning accent color. */
    val warning: Color,
)

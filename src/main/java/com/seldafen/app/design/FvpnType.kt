package com.seldafen.app.design

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily

/**
 * The app's Material 3 type scale: the M3 roles with their default metrics.
 */
val FvpnTypography = Typography()

/**
 * The face for figures (timers, addresses, counters): fixed-width, so digits don't shift as they
 * change.
 */
val fvpnNumericFontFamily: FontFamily = FontFamily.Monospace

/**
 * Typography addressed by role, not by size. The M3 roles already carry the
 * metrics; what they cannot carry is the numeric face.
 */
object FvpnType {
    /** Body text set in the numeric font family. */
    val numeric: TextStyle
        /**
         * A getter rather than a stored value, so it follows the current theme; only the font
         * family differs from bodyLarge.
         */
        @Composable get() = MaterialTheme.typography.bodyLarge.copy(
            fontFamily = fvpnNumericFontFamily,
        )
}

package com.seldafen.app.tv

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The overscan insets for TV screens: 48 dp horizontal and 27 dp vertical
 * from the screen edge.
 */
object TvOverscan {
    /** Horizontal inset from the screen edge on each side. */
    val horizontal: Dp = 48.dp

    /** Vertical inset from the screen edge on each side. */
    val vertical: Dp = 27.dp

    /** The ready-to-apply padding for a screen's content root. */
    val padding: PaddingValues = PaddingValues(horizontal = horizontal, vertical = vertical)
}

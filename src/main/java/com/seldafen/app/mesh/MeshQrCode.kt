/*
 * Draws the boolean grid from QrEncoder onto a square Canvas. The grid is encoded once for each
 * distinct text. The canvas is filled with the background, then each true module is painted as a
 * dark square, shifted inward by a four-module quiet zone.
 */
package com.seldafen.app.mesh

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics

/**
 * Renders [text] as a square QR code with a quiet zone around it.
 * Draws nothing when [text] can't be encoded.
 */
@Composable
fun MeshQrCode(
    text: String,
    modifier: Modifier = Modifier,
    dark: Color = MaterialTheme.colorScheme.onSurface,
    background: Color = MaterialTheme.colorScheme.surface,
) {
    // Remembering by text keeps recomposition from re-encoding; a null grid returns before any
    // Canvas is added.
    val grid = remember(text) { QrEncoder.encode(text) } ?: return
    val n = grid.size
    Canvas(modifier = modifier.aspectRatio(1f).testTag("mesh.qr").semantics { hideFromAccessibility() }) {
        val quiet = 4 // quiet-zone modules on every side
        // Width sets the cell size for both axes, since aspectRatio(1f) keeps it square: 21
        // modules on 290 px gives 290 / (21 + 8) = 10 px.
        val cell = size.width / (n + quiet * 2)
        drawRect(color = background, topLeft = Offset.Zero, size = size)
        for (row in 0 until n) for (col in 0 until n) {
            // Row maps to y and col to x.
            if (grid[row][col]) {
                drawRect(
                    color = dark,
                    topLeft = Offset((col + quiet) * cell, (row + quiet) * cell),
                    size = Size(cell, cell),
                )
            }
        }
    }
}

/*
 * Shows fixed up and down arrow glyphs in a row, hard-coded so no translation applies.
 */
package com.seldafen.app.mesh

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.upArrowText() = Text(text = "\u25B2")

@Composable
fun RowScope.downArrowText() = Text(text = "\u25BC")

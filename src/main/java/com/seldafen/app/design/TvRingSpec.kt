/*
 * Fixed sizes and scale factors for drawing the connection ring on TV.
 */
package com.seldafen.app.design

import androidx.compose.ui.unit.dp

/** TV ring geometry. */
object TvRingSpec {
  val diameter = 320.dp
  val lineWidth = 18.dp
  val trackLineWidth = 9.dp
  const val DASH_SCALE = 6f
  const val FOCUS_SCALE = 1.05f
  val focusHaloStroke = 5.dp
  val focusHaloPadding = 18.dp
}

/*
 * Bundles a tile's display state with a location name that may be null.
 */
package com.seldafen.app.widget

import com.seldafen.app.tile.TileDisplay

data class WidgetDisplay(
    val tile: TileDisplay,
    val locationName: String?,
)

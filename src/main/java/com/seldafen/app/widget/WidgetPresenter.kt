package com.seldafen.app.widget

import com.seldafen.app.shell.AppSnapshot
import com.seldafen.app.tile.TilePresenter

/**
 * Maps an [AppSnapshot] to [WidgetDisplay] by delegating to [TilePresenter].
 *
 * The widget reuses the tile's word/expression mapping rather than re-deriving it,
 * and adds only the selected location name on top.
 */
object WidgetPresenter {

    /** Present the widget for [snapshot]. */
    fun present(snapshot: AppSnapshot): WidgetDisplay {
        // The third argument only tells the tile whether a location is selected; the location name
        // never enters the tile mapping.
        val tileDisplay = TilePresenter.present(
            snapshot.connection,
            snapshot.health,
            snapshot.selectedLocation != null,
        )
        // Null when nothing is selected, and the renderer then shows the choose-location text.
        val locationName = snapshot.selectedLocation?.displayName
        return WidgetDisplay(tile = tileDisplay, locationName = locationName)
    }
}

package com.seldafen.app.tile

import com.seldafen.app.design.OwlExpression

/**
 * What the Quick Settings tile should show. Pure data.
 */
data class TileDisplay(
    /** True when the tile is tappable (a location is chosen). */
    val available: Boolean,
    /** True when the tile should render in its "active" state. */
    val active: Boolean,
    /** The word shown in the tile. */
    val word: TileWord,
    /** True when a tap would disconnect the tunnel. */
    val willDisconnectOnTap: Boolean,
    /** The shared design owl's expression for this state. */
    val owlExpression: OwlExpression,
)

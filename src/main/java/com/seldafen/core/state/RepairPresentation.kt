package com.seldafen.core.state

/** Presentation types for the repair tile. */
object RepairPresentation {
    /**
     * Sealed, so a `when` over tile kinds must handle all four cases or use an else branch.
     */
    sealed class TileKind {
        data object Idle : TileKind()
        data class Fault(val entry: HealthEntry) : TileKind()
        data object Checking : TileKind()
        data object Healthy : TileKind()
    }

    /** Fixed copy shown while the connection is being checked. */
    object CheckingCopy {
        const val TITLE = "Checking the connection"
        const val SUBTITLE = "We haven't confirmed it's carrying traffic yet."
    }
}

package com.seldafen.app

import com.seldafen.app.shell.SelectedLocation
import com.seldafen.core.state.TunnelHostStatus

/** The location shown as selected, from the current pick, the selected location and the tunnel status. */
internal fun selectedDisplay(
    pick: AppGraph.Pick?,
    location: SelectedLocation,
    status: TunnelHostStatus,
): SelectedLocation? =
    displayedLocation(pick?.location, location, status)

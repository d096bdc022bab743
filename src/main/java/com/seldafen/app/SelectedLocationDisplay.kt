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

/**
 * The location to show: the picked one, else [fallback]. [status] plays no part in the answer;
 * it is passed so that a status change re-evaluates it.
 */
internal fun displayedLocation(
    picked: SelectedLocation?,
    fallback: SelectedLocation?,
    @Suppress("UNUSED_PARAMETER") status: TunnelHostStatus,
): SelectedLocation? = picked ?: fallback

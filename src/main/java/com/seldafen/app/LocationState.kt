package com.seldafen.app

import com.seldafen.app.shell.SelectedLocation

/** Bundles the selected location, the last pick's location and the active flag for the locations screen. */
internal fun locationState(location: SelectedLocation, pick: AppGraph.Pick?, active: Boolean): AppGraph.LocationState =
    AppGraph.LocationState(location, pick?.location, active)

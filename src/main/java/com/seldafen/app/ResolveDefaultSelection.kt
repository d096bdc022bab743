package com.seldafen.app

import com.seldafen.app.locations.smartSelectedLocation
import com.seldafen.app.shell.SelectedLocation

/** The default location selection: the smart location. */
internal suspend fun AppGraph.resolveDefaultSelection(): SelectedLocation = smartSelectedLocation()

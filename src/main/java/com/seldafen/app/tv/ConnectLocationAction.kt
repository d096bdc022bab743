package com.seldafen.app.tv

import com.seldafen.app.locations.LocationsViewModel
import com.seldafen.tunnel.identity.CatalogLocation

/** Picks this location row via the view model. */
private class ConnectLocationAction(
    private val viewModel: LocationsViewModel,
    private val location: CatalogLocation,
) : () -> Unit {
    /**
     * The location is fixed when this is built, so every invocation taps that same location.
     */
    override fun invoke() = viewModel.onTapLocation(location)
}

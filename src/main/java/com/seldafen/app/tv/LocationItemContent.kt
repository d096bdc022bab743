/*
 * Builds one row of the TV locations list from a shared item list and UI state. It derives the
 * lock, current and unreachable flags per row and sends clicks to the view model.
 */
package com.seldafen.app.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.seldafen.app.locations.LocationsUiState
import com.seldafen.app.locations.LocationsViewModel
import com.seldafen.app.locations.isLocked
import com.seldafen.app.locations.isUnreachable
import com.seldafen.tunnel.identity.CatalogLocation

/** Renders one row of the TV locations list as a location card. */
private class LocationItemContent(
    private val items: List<CatalogLocation>,
    private val viewModel: LocationsViewModel,
    private val state: State<LocationsUiState>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val location = items[index]
        // Reading state.value inside composition makes the row recompose with fresh flags whenever
        // the UI state changes.
        val locked = state.value.isLocked(location)
        // A row is marked current only when its id equals currentLocationId; if no id matches, no
        // row is current.
        val current = location.id == state.value.currentLocationId
        val unreachable = state.value.isUnreachable(location)
        TvLocationCard(
            location = location,
            locked = locked,
            isCurrent = current,
            unreachable = unreachable,
            onClick = { viewModel.onTapLocation(location) },
        )
    }
}

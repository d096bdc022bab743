package com.seldafen.app.locations

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.seldafen.tunnel.identity.CatalogLocation

/** Item content for the locations list: draws the row at the given index. */
class ItemContentRenderer(
    private val items: List<CatalogLocation>,
    private val state: LocationsUiState,
    private val onTapLocation: (CatalogLocation) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Items and state are fixed at construction, so a changed list needs a new renderer.
        val location = items[index]
        LocationRow(location, state, true) { onTapLocation(location) }
    }
}

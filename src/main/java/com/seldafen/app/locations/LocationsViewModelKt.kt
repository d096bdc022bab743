@file:JvmName("LocationsViewModelKt")

package com.seldafen.app.locations

import com.seldafen.app.shell.SelectedLocation
import com.seldafen.tunnel.identity.CatalogLocation

/**
 * Maps a tapped catalog row onto the shell's selection. The Smart Location maps to its
 * localized selection; other rows use their city, falling back to the id when the city is empty.
 */
internal fun CatalogLocation.toSelectedLocation(): SelectedLocation =
    when {
        // Checked first because the Smart row's city is empty, which would otherwise fall back to
        // its id.
        isSmart -> smartSelectedLocation()
        else -> SelectedLocation(id = id, displayName = city.ifEmpty { id })
    }

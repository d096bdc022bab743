package com.seldafen.app

import com.seldafen.tunnel.identity.CatalogLocation
import com.seldafen.tunnel.identity.LocationCatalog

/** The rows a Locations list starts from: the bootstrap catalog's locations, none before one arrived. */
internal fun initialCatalogRows(bootstrap: LocationCatalog?): List<CatalogLocation> = bootstrap?.locations.orEmpty()

/** Whether a catalog was already delivered when a Locations list opens. */
internal fun initialHasLoadedOnce(bootstrap: LocationCatalog?): Boolean = bootstrap != null

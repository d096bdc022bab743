package com.seldafen.tunnel.identity

import androidx.datastore.preferences.core.MutablePreferences

/** Writes the route-hints opt-out preference ([TunnelIdentity.ROUTE_HINTS_OFF_KEY]). */
internal fun MutablePreferences.setRouteHintsOffPreference(off: Boolean) {
    // Writes false explicitly instead of removing the key; readers treat both alike.
    this[TunnelIdentity.ROUTE_HINTS_OFF_KEY] = off
}

package com.seldafen.tunnel.identity

import com.seldafen.tunnel.net.NetDriver

import kotlinx.coroutines.flow.first

/**
 * Pushes the persisted route-hints-off preference to the driver; a failed read leaves
 * the driver untouched.
 */
internal suspend fun TunnelIdentity.applyRouteHints(driver: NetDriver) {
    val routeHintsOff = runCatching {
        dataStore.data.first()[TunnelIdentity.ROUTE_HINTS_OFF_KEY]
    }.getOrNull()
    // Only a stored true disables hints; false, absent or unreadable values send nothing.
    if (routeHintsOff == true) driver.routeHints(false)
}

/*
 * Sealed choice between this device and another, so a when over it needs no else branch.
 */
package com.seldafen.app.devices

sealed interface DeviceDetailTarget {
    /** This device. */
    data object ThisDevice : DeviceDetailTarget

    /** Another device, identified by its public-key hash. */
    data class Other(val devicePkHash: String) : DeviceDetailTarget
}

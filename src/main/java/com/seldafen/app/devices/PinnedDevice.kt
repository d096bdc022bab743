package com.seldafen.app.devices

/**
 * A pinned device, either backed by a list row or known only locally.
 */
sealed interface PinnedDevice {
    /** A pinned device backed by a row from the device list. */
    data class FromList(val row: DeviceRow) : PinnedDevice

    /** Pin-only entry with no list row in hand; only the locally known device hash is
     *  shown. [deviceHash] is nullable because it may never have been captured. */
    data class LocalOnly(val deviceHash: String?) : PinnedDevice
}

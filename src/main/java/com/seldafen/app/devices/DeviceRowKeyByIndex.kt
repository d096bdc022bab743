/*
 * Returns the key for the DeviceRow at a given index in items.
 */
package com.seldafen.app.devices

class DeviceRowKeyByIndex(
    private val key: (otherDeviceRow: DeviceRow) -> Any,
    private val items: List<DeviceRow>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}

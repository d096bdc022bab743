/*
 * Adapts a per-row content-type function to index lookup; index must lie within items.
 */
package com.seldafen.app.devices

class DeviceRowContentTypeByIndex(
    private val contentType: (otherDeviceRow: DeviceRow) -> Any?,
    private val items: List<DeviceRow>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * Carries one page of a device list fetch, or a reason copy entry on refusal.
 */
package com.seldafen.app.devices

import com.seldafen.app.connect.ReasonCopy

/** Result of one (paginated) list fetch. */
sealed interface DevicesListResult {
    /**
     * Paging, count, removability and seat fields all default to null when not given.
     */
    data class Ready(
        val devices: List<DeviceRowWire>,
        val nextCursor: String? = null,
        val total: Int? = null,
        val removable: Boolean? = null,
        /** Device seat usage (`used`/`max`). */
        val seatsUsed: Long? = null,
        val seatsMax: Long? = null,
    ) : DevicesListResult

    data class Refused(val entry: ReasonCopy.Entry) : DevicesListResult
}

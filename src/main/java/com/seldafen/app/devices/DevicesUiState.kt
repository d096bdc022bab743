package com.seldafen.app.devices

import com.seldafen.app.connect.ReasonCopy

/** UI state for the device list. */
sealed interface DevicesUiState {
    /** Initial load. */
    data object Loading : DevicesUiState

    /**
     * A loaded list. [nextCursor] is the cursor for the next page (null = no more pages),
     * [total]/[seatsUsed]/[seatsMax] are null when not known, [query] is the active search text,
     * and [loadingMore]/[loadMoreFailed] track fetching of further pages.
     */
    data class Ready(
        val rows: List<DeviceRow>,
        val nextCursor: String? = null,
        val total: Int? = null,
        val removable: Boolean? = null,
        val seatsUsed: Long? = null,
        val seatsMax: Long? = null,
        val query: String = "",
        val loadingMore: Boolean = false,
        val loadMoreFailed: ReasonCopy.Entry? = null,
    ) : DevicesUiState

    /** The list could not be loaded. */
    data class Failed(val entry: ReasonCopy.Entry) : DevicesUiState
}

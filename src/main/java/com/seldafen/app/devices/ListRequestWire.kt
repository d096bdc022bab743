package com.seldafen.app.devices

import kotlinx.serialization.Serializable

// --- wire payloads --------------------------------------------------------

/** Device list request body. Null optional fields are omitted unless defaults are encoded. */
@Serializable
internal data class ListRequestWire(
    val limit: Int,
    val cursor: String? = null,
    val q: String? = null,
    val platforms: List<String>? = null,
    val sort: String? = null,
)

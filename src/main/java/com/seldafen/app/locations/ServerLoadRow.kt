package com.seldafen.app.locations

/** One usage row in the server-load dropdown. */
internal data class ServerLoadRow(
    val label: String,
    val percent: Int,
)

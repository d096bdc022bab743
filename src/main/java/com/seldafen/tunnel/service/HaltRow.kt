package com.seldafen.tunnel.service

import kotlinx.serialization.Serializable

/** One halt record: reason, strike count and timestamp. */
@Serializable
internal data class HaltRow(
    val reason: String,
    val strikes: Int,
    val at: Long,
)

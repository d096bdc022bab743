package com.seldafen.app.account

/**
 * One device under review: who it is, when it joined, and whether it is new or this device's own.
 */
data class ReviewDevice(
    val hash: String,
    val name: String,
    val joinedAtEpochSeconds: Long,
    val isNew: Boolean,
    val isThisDevice: Boolean,
)

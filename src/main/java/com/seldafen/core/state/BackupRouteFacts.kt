package com.seldafen.core.state

import com.seldafen.core.wire.ReasonCode

/** The facts a backup route is decided from; sent as snake_case JSON by [BackupRouteWire]. */
data class BackupRouteFacts(
    val nowS: Long,
    val userAllows: Boolean = true,
    val state: String? = null,
    val resetsAt: Long? = null,
    val allowanceBytes: Long = 0,
    val usedBytes: Long = 0,
    val enforced: Boolean = false,
    val refusedAt: Long? = null,
    val code: ReasonCode? = null,
)

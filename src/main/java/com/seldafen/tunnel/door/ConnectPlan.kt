package com.seldafen.tunnel.door

import com.seldafen.core.wire.HopSetting

/**
 * What the user asked for versus what will be connected.
 */
data class ConnectPlan(
    val asked: HopSetting,
    /** hops sent in the request body. */
    val hops: Int,
    val always: Boolean,
    val relayPriced: Boolean,
    /** Sent in the request body. */
    val transitCc: String?,
    /** Sent in the request body. */
    val caps: List<String>,
    val fwdSent: Boolean,
    val marketRelay: Boolean,
    val routeHops: Int,
    val forcedAlways: Boolean,
    val userAutomatic: Boolean,
    val policePrior: Boolean = false,
    val cdnCeilingMs: Int? = null,
    val entryFirst: Boolean = false,
)

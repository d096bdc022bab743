/*
 * Holds one built session's gathered results as read-only values, among them tunnel settings,
 * family plan, resolver reply and capability decision. It has no logic. bytesUsed and routeFacts
 * may be null, and the last two flags default to false.
 */
package com.seldafen.tunnel.session

import com.seldafen.core.wire.FamilyPlan
import com.seldafen.core.wire.TunnelSettings
import com.seldafen.tunnel.door.ResolverReply
import com.seldafen.tunnel.qlink.QLinkHop

internal class Built(
    val settings: TunnelSettings,
    val always: Boolean,
    val transitIsEndpoint: Boolean,
    val plan: FamilyPlan,
    val resolvers: ResolverReply,
    val uapi: String,
    val doc: String,
    val answer: String,
    val bytesUsed: Long?,
    val installed: String,
    val qlinkOffered: Boolean,
    val routeFacts: QLinkHop.RouteFacts?,
    val caps: QLinkHop.CapDecision,
    val networkType: String,
    val memory: String,
    val sentTransitCc: Boolean,
    val userAlways: Boolean = false,
    val smart: Boolean = false,
)

package com.seldafen.tunnel.service

/**
 * The route of a session, or null without one. A live two-hop relay always
 * counts as transit; a transit path carried by the CDN counts as direct.
 */
fun SessionFacts?.liveRoute(twoHopRelayLive: Boolean, cdnCarries: Boolean = false): Pair<PathType, Int>? = when {
    this == null -> null
    // && binds tighter than ||, so a live relay counts as transit even when the CDN carries.
    pathType == PathType.TRANSIT && !cdnCarries || twoHopRelayLive -> PathType.TRANSIT to 2
    else -> PathType.DIRECT to 1
}

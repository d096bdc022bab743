package com.seldafen.app.devices

/**
 * Why the public probe ended with no address: either there is no address at all, or the
 * tunnel has none.
 */
enum class PublicProbeNoneWhy { NO_ADDRESS, TUNNEL_HAS_NONE }

package com.seldafen.core.state

/**
 * The platform-reported tunnel host status, as seen by the logic layer.
 */
enum class TunnelHostStatus { DISCONNECTED, CONNECTING, CONNECTED, REASSERTING, DISCONNECTING }

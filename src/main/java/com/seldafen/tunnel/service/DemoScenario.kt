package com.seldafen.tunnel.service

/** Scenarios the demo seed can start. */
enum class DemoScenario {
    CONNECTED,
    DEGRADED,
    DISCONNECTED,
    NODE_UNAVAILABLE,
    RECONNECTING,
    NEEDS_YOU,
}

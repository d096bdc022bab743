package com.seldafen.app.tv

import com.seldafen.app.AppGraph

/**
 * "Use smart routing": opts in to smart routing and then re-attempts the connect.
 */
internal suspend fun tvConnectionDetailSmartRouting(graph: AppGraph, tryAgain: () -> Unit) {
    // Runs before tryAgain, so the opt-in is already in place when the connect is re-attempted.
    graph.useSmartRouting()
    tryAgain()
}

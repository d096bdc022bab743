/*
 * Wraps the graph as a function that returns its Ask client info, asking the graph on each call.
 */
package com.seldafen.app

import com.seldafen.app.assistant.AskClientInfo

internal class AskClientInfoRef(
    private val graph: AppGraph,
) : () -> AskClientInfo {
    override fun invoke(): AskClientInfo = graph.askClientInfo()
}

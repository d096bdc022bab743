package com.seldafen.app

import com.seldafen.app.assistant.AskContext
import com.seldafen.app.assistant.AskContextEnvelope
import com.seldafen.app.edition.Edition
import com.seldafen.tunnel.service.TunnelRuntime
import com.seldafen.tunnel.service.TunnelSettingsGateway

/**
 * Builds the Ask context envelope from the current app, tunnel and entitlement state.
 */
internal class AskContextBuilder(
    private val entry: String,
    private val graph: AppGraph,
) {
    suspend fun create(): AskContextEnvelope {
        // Only the width flag decides the form factor, and anything not tablet-width reports as
        // phone.
        val formFactor = if (graph.isTabletWidth()) "tablet" else "phone"
        val version: String? = "0.15.0".takeIf { it != "unknown" }
        val channel = askChannel(
            false,
            Edition.isDirect,
        )
        val snapshot = graph.snapshot.value
        val application = graph.appContext
        val current = TunnelSettingsGateway.current(application)
        val sessionFacts = TunnelRuntime.sessionFacts.value
        val lastAccessMethod = TunnelRuntime.lastAccessMethod.value
        // Default to a single hop when the entitlement does not say otherwise.
        val hops = graph.entitlementStore.entitlement.value.snapshot?.maxHops ?: 1
        // These arguments are positional, so this order must stay in step with AskContext.build.
        return AskContext.build(entry, formFactor, version, channel, snapshot, current, sessionFacts, lastAccessMethod, hops)
    }
}

/**
 * The update channel named in the Ask context: a beta build reports "beta", otherwise the
 * edition's channel, "direct" or "play".
 */
internal fun askChannel(beta: Boolean, direct: Boolean): String =
    when {
        beta -> "beta"
        direct -> "direct"
        else -> "play"
    }

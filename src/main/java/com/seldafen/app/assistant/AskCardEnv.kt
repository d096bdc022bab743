package com.seldafen.app.assistant

import com.seldafen.app.paywall.PaywallCatalogState
import com.seldafen.core.wire.Tier
import com.seldafen.tunnel.identity.LocationCatalog
import java.util.Locale

/**
 * The facts and interaction callbacks handed to the Ask transcript and card renderers.
 */
internal data class AskCardEnv(
    val actions: Map<String, AskAction>,
    val running: Set<String>,
    val outcomes: Map<String, AskActionOutcome>,
    val live: Boolean,
    val inFlight: Boolean,
    val locale: Locale,
    val planCatalog: PaywallCatalogState,
    val entitled: Boolean,
    val connectionSummary: String,
    val currentLocationId: String? = null,
    val tier: Tier = Tier.FREE,
    val factValue: (String) -> AskFactValue,
    val onAction: (String) -> Unit,
    val onChoice: (String) -> Unit,
    val onPlanContinue: (String, String) -> Unit,
    val onPickLocation: (String) -> Unit,
    val onConfirmCancel: (String) -> Unit,
    val onDiagShare: (String) -> Unit,
    val onDiagNotNow: (String) -> Unit,
    val onDiagShowJson: () -> Unit,
    val onOpenUrl: (String) -> Unit,
    val onOpenSource: (String) -> Unit,
    val onCopied: () -> Unit,
    val onResearchWaited: (String) -> Unit,
    val onResearchCancel: (String) -> Unit,
    /** Loads the location catalog on demand; the default yields null. */
    val locationCatalog: suspend () -> LocationCatalog? = { null },
    val cardView: (String) -> AskCardView = { AskCardView.READY },
    val onRunAgain: () -> Unit = {},
) {
    /** True when the env is live and the card's view is in the READY state. */
    fun ready(actionId: String): Boolean = live && cardView(actionId).state == AskCardState.READY
}

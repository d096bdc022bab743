package com.seldafen.app

import android.content.Context
import com.seldafen.app.account.AccountNumber
import com.seldafen.app.account.AccountNumberStore
import com.seldafen.app.account.ControlPlaneClient
import com.seldafen.app.account.EntitlementStore
import com.seldafen.app.assistant.AskActionExecutor
import com.seldafen.app.assistant.AskClient
import com.seldafen.app.assistant.AskTranscriptStore
import com.seldafen.app.assistant.AskViewModel
import com.seldafen.app.billing.BillingRepository
import com.seldafen.app.connect.ConnectGraph
import com.seldafen.app.shell.ActionDispatcher
import com.seldafen.app.tile.connectOrRequestConsent
import com.seldafen.core.state.TunnelHostStatus
import com.seldafen.core.wire.Tier
import com.seldafen.tunnel.identity.LocationChoice
import com.seldafen.tunnel.identity.TunnelCatalog
import com.seldafen.tunnel.service.TunnelRuntime
import com.seldafen.tunnel.service.TunnelSettingsGateway
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge

class AppGraph(private val appContext: Context) : ConnectGraph {
    // ---- Control plane ---------------------------------------------------
    private val controlPlane: ControlPlaneClient = ControlPlaneClient.production()

    // ---- Account + billing ----------------------------------------------
    val accountNumberStore = AccountNumberStore(appContext)

    /**
     * Shares the one control-plane client with the transcript store and every Ask client, so all
     * of them talk to the same backend.
     */
    private val billingRepository: BillingRepository = BillingRepository(appContext, controlPlane)

    /**
     * Properties initialize in declaration order, so this must follow the billing repository, and
     * the transcript store below must follow this, since it reads the entitlement flow.
     */
    val entitlementStore: EntitlementStore = billingRepository.entitlementStore()

    // Ask AI transcript of the signed-in account.
    private val askTranscriptStore = AskTranscriptStore(appContext, entitlementStore.entitlement, controlPlane)

    // ---- Ask AI ----------------------------------------------------------

    // Builds the Ask assistant view model wired to the tunnel, catalog, billing and account state.
    fun askViewModel(entry: String): AskViewModel {
        // Each call builds a fresh client and executor, while the transcript store stays shared,
        // so separate view models see the same transcript.
        return AskViewModel(
            client = AskClient(controlPlane, askTranscriptStore),
            executor =
                AskActionExecutor(
                    dispatcher = router as ActionDispatcher,
                    billing = billingRepository,
                    catalog = { TunnelCatalog.cached(appContext) ?: TunnelCatalog.refresh(appContext) },
                    currentTier = { entitlementStore.entitlement.value.tierOrNull ?: Tier.FREE },
                    settingsUpdater = { transform -> TunnelSettingsGateway.update(appContext, transform) },
                    randomLocationKey = { tier -> LocationChoice.random(appContext, tier) },
                    selectedLocationResolver = { awaitCatalogBootstrap(); selectedLocationValue() ?: retryLocationResolution() },
                    headlessConnector = { loc -> connectOrRequestConsent(appContext, router, loc, ::askViewModelConsent) },
                    tunnelStatusHandler = { target -> TunnelRuntime.status.first { it == target } },
                    isTunnelConnected = { TunnelRuntime.status.value == TunnelHostStatus.CONNECTED },
                    // Start refusals together with the tunnel status changes that follow the current one.
                    tunnelEvents =
                        merge(
                            TunnelRuntime.startRefusals,
                            TunnelRuntime.status
                                .drop(1)
                                .filter { it != TunnelHostStatus.CONNECTED }
                                .map { it.name },
                        ),
                ),
            transcriptStore = askTranscriptStore,
            clientInfo = ::askClientInfo,
            context = { snapshot.value },
            accountNumber = {
                val stored = accountNumberStore.load()
                val account = entitlementStore.entitlement.value.snapshot?.account
                // Only a linked account's last four digits can rule out the stored number.
                val linkedLast4 = account?.accountIdLast4?.takeIf { account.linked }
                if (stored != null) {
                    // A stored number is withheld when a linked account reports different last
                    // four digits, so the assistant never sees a number from another account. An
                    // unlinked account or missing digits leaves the stored number in use.
                    if (linkedLast4 != null && AccountNumber.last4(stored) != linkedLast4) null else stored
                } else {
                    // With nothing stored there is no number to offer, whatever the entitlement
                    // holds.
                    null
                }
            },
            onAskRequestHandled = { askHandlerFor(entry) },
            diagnosticsProvider = {
                withContext(Dispatchers.IO) { diagnosticsBlock(this@AppGraph).gather() }
            },
            appSettings = TunnelSettingsGateway.settings(appContext),
        )
    }

    /**
     * Smallest width does not change on rotation, so a device stays on one side of the 600dp
     * threshold in both orientations.
     */
    fun isTabletWidth() = appContext.resources.configuration.smallestScreenWidthDp >= 600
}

package com.seldafen.app

import android.content.Context
import com.seldafen.app.account.AccountNumberStore
import com.seldafen.app.account.AccountRepository
import com.seldafen.app.account.AccountViewModel
import com.seldafen.app.account.ControlPlaneClient
import com.seldafen.app.account.EntitlementStore
import com.seldafen.app.account.ip.IpController
import com.seldafen.app.account.ip.IpLeave
import com.seldafen.app.account.ip.isIpChoice
import com.seldafen.app.account.ip.IpOfferEdition
import com.seldafen.app.account.ip.IpPortImpl
import com.seldafen.app.account.ip.IpViewModel
import com.seldafen.app.assistant.AskTranscriptStore
import com.seldafen.app.billing.BillingRepository
import com.seldafen.app.billing.policyOrNull
import com.seldafen.app.billing.web.webCheckoutFor
import com.seldafen.app.connect.ConnectGraph
import com.seldafen.app.diag.TunnelSupportTicketMinter
import com.seldafen.app.paywall.PaywallRestore
import com.seldafen.app.paywall.PaywallViewModel
import com.seldafen.app.paywall.UpsellCenter
import com.seldafen.app.shell.Action
import com.seldafen.app.shell.AppSnapshot
import com.seldafen.tunnel.identity.AccountWipe
import com.seldafen.tunnel.mesh.TunnelMesh
import com.seldafen.tunnel.service.TunnelRuntime
import com.seldafen.tunnel.service.TunnelSettingsGateway
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Builds view models for the app; every factory call returns a new instance, so callers own its
 * lifetime.
 */
class AppGraph(
    context: Context,
    private val controlPlane: ControlPlaneClient,
    private val accountRepository: AccountRepository,
    private val accountNumberStore: AccountNumberStore,
    val billingRepository: BillingRepository,
    val entitlementStore: EntitlementStore,
    private val dataUseAccepted: MutableStateFlow<Boolean>,
    override val snapshot: StateFlow<AppSnapshot>,
    private val askTranscriptStore: AskTranscriptStore,
) : ConnectGraph {
    /**
     * The application context outlives any Activity, so the lambdas handed to long-lived view
     * models don't hold a screen.
     */
    private val appContext = context.applicationContext

    /**
     * Each wipe and stop step is passed as a lambda, so nothing is cleared until the view model
     * runs it.
     */
    fun accountViewModel(): AccountViewModel =
        AccountViewModel(
            entitlement = entitlementStore,
            accountRepository = accountRepository,
            accountNumberStore = accountNumberStore,
            restore = billingRepository.restoreState,
            analyticsEnabled = dataUseAccepted,
            clearCarrierMemory = {
                TunnelSettingsGateway.wipeCarrierMemory(
                    appContext,
                )
            },
            departMesh = { TunnelMesh.leave() },
            wipeVoucherMemory = { AccountWipe.vouchers(appContext) },
            wipeIpChoice = { AccountWipe.ip(appContext) },
            relinquishIpPort = { IpLeave.prepare(appContext) },
            wipeAskLog = { askTranscriptStore.wipe() },
            stopTunnel = { TunnelRuntime.signOut(appContext) },
            runRestore = { PaywallRestore.perform(billingRepository, entitlementStore) },
            supportTicketMinter = TunnelSupportTicketMinter(appContext),
        )

    fun ipViewModel(): IpViewModel {
        // The same offer instance goes to both the port and the view model, so both see one offer
        // state.
        val offer = IpOfferEdition.create(controlPlane, entitlementStore)
        val port =
            IpPortImpl(
                appContext,
                entitlementStore,
                offer,
                onVerdict = ::ipViewModelBlock,
            )
        val controller =
            IpController(port) {
                // Reconnect while the tunnel is up on a selected IP-choice location.
                val selected = selectedLocationValue()
                // When the tunnel is down, nothing is selected, or the location isn't an IP-choice
                // one, the callback does nothing; isIpChoice runs only after the null check.
                if (snapshot.value.connection.isUp &&
                    selected != null &&
                    isIpChoice(selected.id)
                ) {
                    router.perform(Action.Connect(selected))
                }
            }
        return IpViewModel(controller, offer)
    }

    fun paywallViewModel(
        reasonArg: String? = null,
        locationName: String? = null,
    ): PaywallViewModel {
        // The carried upsell state is handed on only for the "payment" and "unconfirmed" reasons.
        val carryForPaywall = UpsellCenter.carryForPaywall
        // A null reasonArg or any other string passes null, so only those two reasons see the
        // carried state.
        val carry = if (reasonArg == "payment" || reasonArg == "unconfirmed") carryForPaywall else null
        // Checkout and policy are lambdas, so the control plane is called only when the view model
        // invokes them.
        return PaywallViewModel(
            billing = billingRepository,
            entitlement = entitlementStore,
            reason = reasonArg,
            locationName = locationName,
            carryForPaywall = carry,
            webCheckout = { scope ->
                webCheckoutFor(appContext, controlPlane, entitlementStore, scope)
            },
            policy = {
                policyOrNull { controlPlane.clientPolicy() }
            },
        )
    }
}

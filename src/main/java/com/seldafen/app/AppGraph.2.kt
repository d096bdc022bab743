package com.seldafen.app

import android.content.Context
import com.seldafen.app.account.AccountNumberStore
import com.seldafen.app.account.AccountRepository
import com.seldafen.app.account.ControlPlaneClient
import com.seldafen.app.account.Entitlement
import com.seldafen.app.account.EntitlementStore
import com.seldafen.app.billing.BillingRepository
import com.seldafen.app.connect.ConnectGraph
import com.seldafen.app.connect.ConnectGuard
import com.seldafen.app.connect.GuardVerdict
import com.seldafen.app.devices.DevicesRepository
import com.seldafen.app.onboarding.FirstRun
import com.seldafen.app.onboarding.OnboardingStore
import com.seldafen.app.paywall.MoneyCodeRouting
import com.seldafen.app.paywall.Upsell
import com.seldafen.app.paywall.UpsellCenter
import com.seldafen.app.shell.SelectedLocation
import com.seldafen.tunnel.identity.LocationCatalog
import com.seldafen.tunnel.identity.TunnelCatalog
import com.seldafen.tunnel.service.TunnelSettingsGateway
import java.io.IOException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.StateFlow

class AppGraph(
    private val appContext: Context,
    val controlPlane: ControlPlaneClient,
    val accountRepository: AccountRepository,
    val devicesRepository: DevicesRepository,
    val accountNumberStore: AccountNumberStore,
    val billingRepository: BillingRepository,
    val entitlementStore: EntitlementStore,
    override val entitlement: StateFlow<Entitlement>,
    val bootstrapCatalog: StateFlow<LocationCatalog?>,
    private val catalogBootstrap: Deferred<Unit>,
    private val meRefresh: MoneyCodeRouting.SingleFlight<Entitlement>,
) : ConnectGraph {

    private companion object

    override suspend fun awaitCatalogBootstrap() {
        // If the bootstrap failed or was cancelled, await rethrows that failure here.
        catalogBootstrap.await()
    }

    /**
     * Decides whether [location] may connect for the current tier. Without a tier the answer is
     * always [GuardVerdict.Connect]; Smart is judged without a catalog entry.
     */
    override suspend fun connectGuard(location: SelectedLocation): GuardVerdict {
        val tier = entitlementStore.entitlement.value.tierOrNull
            ?: return GuardVerdict.Connect

        // Smart gets no catalog lookup, so it is judged with found = null even when a cached
        // catalog exists.
        if (location.id == "smart") {
            return ConnectGuard.ask(
                consentGate = FirstRun.mayProceed(OnboardingStore.lastAccepted),
                selectedId = location.id,
                found = null,
                tier = tier,
            )
        }
        // found is null both when no catalog is cached and when the id is absent from it;
        // ConnectGuard.ask receives the two cases the same way.
        val found = TunnelCatalog.cached(appContext)?.locations?.firstOrNull { it.id == location.id }

        return ConnectGuard.ask(
            consentGate = FirstRun.mayProceed(OnboardingStore.lastAccepted),
            selectedId = location.id,
            found = found,
            tier = tier,
        )
    }

    /** Like [connectGuard], but a locked verdict is read again after one entitlement refresh. */
    suspend fun connectGuardAfterRead(location: SelectedLocation): GuardVerdict {
        val immediate = connectGuard(location)
        // Only a locked verdict costs a refresh; Connect and Choose are returned from the first
        // read unchanged.
        if (immediate !is GuardVerdict.Locked) {
            return immediate
        }
        // The entitlement is captured before the refresh and handed to MoneyCodeRouting.refreshed,
        // so the second guard call reads whatever the refresh stored.
        val asOf = entitlementStore.entitlement.value
        MoneyCodeRouting.refreshed(asOf) { meRefresh.join().await() }
        return connectGuard(location)
    }

    /**
     * The boolean form of [connectGuardAfterRead]. A locked location raises its upsell; connecting
     * proceeds only when no upsell could be raised.
     */
    suspend fun mayConnect(location: SelectedLocation): Boolean = when (val guard = connectGuardAfterRead(location)) {
        // Choose neither connects nor raises an upsell.
        GuardVerdict.Choose -> false
        is GuardVerdict.Locked -> !offerLockedLocation(guard)
        else -> true
    }

    /**
     * Refreshes entitlement and store ownership, then raises the premium lock. Returns whether an
     * upsell was raised.
     */
    override suspend fun offerLockedLocation(locked: GuardVerdict.Locked): Boolean {
        val entitlement = MoneyCodeRouting.refreshed(entitlementStore.entitlement.value) {
            meRefresh.join().await()
        }
        // Ownership is refreshed on every call, after the entitlement refresh, so the upsell sees
        // both current values.
        val ownership = billingRepository.refreshOwnership()
        val upsell = Upsell.tierLocked(
            entitlement,
            ownership,
            locked.locationName,
            locked.minTier,
            locked.freeSmart,
        ) ?: return false
        UpsellCenter.raise(upsell)
        return true
    }

    override suspend fun useSmartRouting() {
        // Best-effort: an I/O failure while saving the settings is ignored.
        try {
            TunnelSettingsGateway.update(appContext, ::useSmartRoutingSettings)
        } catch (e: IOException) {
        }
    }

}

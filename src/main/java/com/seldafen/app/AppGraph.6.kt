package com.seldafen.app

import android.content.Context
import android.os.Build
import com.seldafen.app.account.AccountRepository
import com.seldafen.app.account.Entitlement
import com.seldafen.app.account.EntitlementStore
import com.seldafen.app.assistant.ASK_ANDROID_ACTIONS
import com.seldafen.app.assistant.ASK_ANDROID_CAPS
import com.seldafen.app.assistant.AskClientInfo
import com.seldafen.app.assistant.AskPlatform
import com.seldafen.app.assistant.AskSurface
import com.seldafen.app.billing.BillingRepository
import com.seldafen.app.connect.ConnectGraph
import com.seldafen.app.devices.DeviceAddressesReader
import com.seldafen.app.devices.DevicesRepository
import com.seldafen.app.devices.DevicesViewModel
import com.seldafen.app.l10n.AppLanguage
import com.seldafen.app.paywall.MoneyCodeRouting
import com.seldafen.app.paywall.PaywallAutoShownStore
import com.seldafen.app.paywall.PaywallRouting
import com.seldafen.app.paywall.Upsell
import com.seldafen.app.paywall.UpsellCenter
import com.seldafen.core.wire.ReasonCode
import com.seldafen.tunnel.service.TunnelRuntime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Process-wide dependency graph for production runtime collaborators.
 */
class AppGraph internal constructor(context: Context) : ConnectGraph {

    /** Describes this app client (surface, platform, versions, locale, actions, capabilities) to the assistant. */
    internal fun askClientInfo(): AskClientInfo =
        AskClientInfo(
            surface = AskSurface.APP,
            platform = AskPlatform.ANDROID,
            appVersion = runCatching {
                // The lookup can throw or return a null versionName. Either case reports
                // "unknown".
                appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName
            }.getOrNull() ?: "unknown",
            osVersion = Build.VERSION.RELEASE ?: "unknown",
            locale = AppLanguage.uiLocale(),
            null,
            2,
            actions = ASK_ANDROID_ACTIONS,
            capabilities = ASK_ANDROID_CAPS,
        )

    /**
     * Raises the one eligible automatic paywall when the app resumes to a last failure reason code.
     */
    fun raiseAutomaticUpsellOnResume() {
        // Nothing is launched unless the tunnel has recorded a last failure code.
        val code = TunnelRuntime.lastFailure.value ?: return
        scope.launch {
            val entitlement = entitlementStore.entitlement.value
            val selected = selectedLocationValue()?.displayName
            val minTier = selectedLocationMinTier()
            // The reason is taken from the cached entitlement. If no reason applies, nothing is
            // refreshed or raised.
            val reason = Upsell.reasonForCode(
                entitlement, code, selected, TunnelRuntime.lastIssueFailure.value, minTier
            ) ?: return@launch
            // The current time is passed in whole epoch seconds. A null key means this failure
            // gets no automatic paywall.
            val key = PaywallRouting.autoKey(
                code, reason, entitlement.snapshot, System.currentTimeMillis() / 1000
            ) ?: return@launch
            val previous = autoShownStore.read()
            // The same automatic paywall is not raised twice. The stored key is compared before
            // any entitlement or billing refresh, so a repeat costs no network calls.
            if (key == previous) return@launch
            // The upsell is rebuilt from the refreshed entitlement and ownership, which can differ
            // from the cached state used to compute the key.
            val synced = MoneyCodeRouting.refreshed(entitlement) {
                accountRepository.refreshEntitlement()
            }
            val ownership = billingRepository.refreshOwnership()
            val upsell = Upsell.forCode(
                synced,
                ownership,
                code,
                selected,
                TunnelRuntime.lastIssueFailure.value,
                minTier
            )
            val decision = UpsellCenter.raiseAutomaticOnce(upsell, key, previous)
            // The key is stored only when the paywall actually fired. A suppressed raise can then
            // fire on a later resume.
            if (decision.fired) decision.key?.let { autoShownStore.write(it) }
        }
    }

    /**
     * Builds the devices settings view model from the devices and account collaborators.
     */
    fun devicesViewModel(): DevicesViewModel =
        DevicesViewModel(
            repository = devicesRepository,
            accountRepository = accountRepository,
            entitlementStore = entitlementStore,
            connectionStatus = TunnelRuntime.status,
            dataUseAccepted = dataUseAccepted,
            addressReader = DeviceAddressesReader(appContext),
            switchPending = switchPendingActive,
        )

    /**
     * Offers the upsell built from the refreshed entitlement and the store ownership check.
     */
    fun offerUpgrade(build: (snapshot: Entitlement, ownership: Boolean) -> Upsell) {
        scope.launch {
            // The refresh runs on each offer, so the upsell reflects current entitlement and store
            // ownership rather than the cached value.
            val refreshed = MoneyCodeRouting.refreshed(entitlementStore.entitlement.value) {
                accountRepository.refreshEntitlement()
            }
            val ownership = billingRepository.refreshOwnership()
            UpsellCenter.raise(build(refreshed, ownership))
        }
    }

    /** Offers the upsell matching [code] via [offerUpgrade]. */
    fun offerForCode(
        code: ReasonCode,
        locationName: String? = selectedLocationValue()?.displayName,
        withSelectedFloor: Boolean = true,
    ) {
        scope.launch {
            // With withSelectedFloor false, no minimum tier from the selected location is applied.
            val floor = if (withSelectedFloor) selectedLocationMinTier() else null
            offerUpgrade { snapshot, ownership ->
                Upsell.forCode(
                    snapshot,
                    ownership,
                    code,
                    locationName,
                    TunnelRuntime.lastIssueFailure.value,
                    floor
                )
            }
        }
    }

}

package com.seldafen.app.paywall

import android.app.Activity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.seldafen.app.account.Entitlement
import com.seldafen.app.account.EntitlementStore
import com.seldafen.app.account.MeResponse
import com.seldafen.app.account.SubscriptionRow
import com.seldafen.app.account.SubscriptionState
import com.seldafen.app.billing.BillingRepository
import com.seldafen.app.billing.LaunchResult
import com.seldafen.app.billing.PayRails
import com.seldafen.app.billing.PurchaseFailure
import com.seldafen.app.billing.RailAnswer
import com.seldafen.app.billing.RailPane
import com.seldafen.app.billing.policyOrNull
import com.seldafen.app.billing.web.WebCheckout
import com.seldafen.app.connect.ReasonCopy
import com.seldafen.app.edition.Edition
import com.seldafen.core.wire.ReasonCode
import com.seldafen.tunnel.door.ClientPolicy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The one place that looks up the paywall's catalog and runs a purchase.
 *
 * The three-way rail branch lives in [load]; the offer gate lives in [purchase].
 */
class PaywallViewModel(
    private val billingRepository: BillingRepository,
    private val entitlementStore: EntitlementStore,
    reasonArg: String? = null,
    private val locationName: String? = null,
    private val carry: PaywallCarry? = null,
    /** Builds the web checkout on this view model's scope; null when there is none. */
    webCheckoutFactory: ((CoroutineScope) -> WebCheckout)? = null,
    /** Supplies the current client policy; may return null. */
    private val policyProvider: suspend () -> ClientPolicy.Policy? = { null },
    private val direct: Boolean = Edition.isDirect,
) : ViewModel() {

    /** Built on this view model's scope rather than the activity's. */
    internal val webCheckout: WebCheckout? = webCheckoutFactory?.invoke(viewModelScope)

    /** The rail decision from the last [load], or null before it lands. */
    private val _rails = MutableStateFlow<RailAnswer?>(null)
    internal val rails: StateFlow<RailAnswer?> = _rails

    private val _webPane = MutableStateFlow<RailPane?>(null)

    /** The non-Play pane to draw; null while undecided or when the Play catalog is shown. */
    internal val webPane: StateFlow<RailPane?> = _webPane

    /** The bundle this session was opened in. */
    internal fun isDirect(): Boolean = direct

    /** Which land this open is for, decoded from the argument it was handed. */
    internal val reason: Upsell.Reason? = paywallReasonForRouteArg(reasonArg, locationName)

    /** The account's entitlement record, read from the store. */
    val entitlement: StateFlow<Entitlement> = entitlementStore.entitlement

    private val _catalog = MutableStateFlow<PaywallCatalogState>(PaywallCatalogState.Loading)
    val catalog: StateFlow<PaywallCatalogState> = _catalog

    /** The last purchase failure to show, or null. */
    private val _purchaseFailure = MutableStateFlow<PurchaseFailure?>(null)
    val purchaseFailure: StateFlow<PurchaseFailure?> = _purchaseFailure

    // These two reasons open the plan sheet, which never loads a catalog on open.
    internal val isPlanSheet: Boolean =
        reason == Upsell.Reason.PaymentPaused || reason == Upsell.Reason.PlanUnconfirmed

    private val _checkedOnce = MutableStateFlow(false)
    val checkedOnce: StateFlow<Boolean> = _checkedOnce

    /** Set once a re-check finds the account now has an upgrade to offer. */
    private val _becameOffer = MutableStateFlow(false)
    val becameOffer: StateFlow<Boolean> = _becameOffer

    /** The reason a re-check rerouted this sheet to, or null if it hasn't. */
    private val _rerouted = MutableStateFlow<Upsell.Reason?>(null)
    val rerouted: StateFlow<Upsell.Reason?> = _rerouted

    private val _restoreUi = MutableStateFlow<RestoreUi>(RestoreUi.Idle)
    val restoreUi: StateFlow<RestoreUi> = _restoreUi

    // Decided once, against the record as it stands when the paywall opens.
    private val openedEntitled: Boolean = entitlementStore.entitlement.value.snapshot?.entitled == true

    // Fixed at open from openedEntitled, so a later entitlement change never turns this on or off.
    internal val managesSubscription: Boolean =
        openedEntitled && (reason is Upsell.Reason.TierRequired || reason is Upsell.Reason.TierLocked)

    init {
        // The plan sheet and a managed subscription ask nothing of the store.
        if (!isPlanSheet && !managesSubscription) load()
        // Once the account turns entitled, the sheet shows the purchase as bought.
        viewModelScope.launch {
            entitlementStore.entitlement.collect { entitlement ->
                if (reason == Upsell.Reason.PlanUnconfirmed) return@collect
                // This repeats the managesSubscription test, so a sheet opened to manage an
                // existing subscription never flips to Bought.
                if (openedEntitled && (reason is Upsell.Reason.TierRequired || reason is Upsell.Reason.TierLocked)) return@collect
                if (entitlement.snapshot?.entitled == true) {
                    _catalog.value = PaywallCatalogState.Bought
                }
            }
        }
        viewModelScope.launch {
            billingRepository.restoreState.collect { restore ->
                if (_catalog.value is PaywallCatalogState.Bought) return@collect
                when (restore) {
                    BillingRepository.Restore.OwnedElsewhere -> _catalog.value =
                        PaywallCatalogState.NothingToSell.RailUnavailable(
                            ReasonCopy.of(ReasonCode.CP_SUBSCRIPTION_OWNED),
                        )
                    is BillingRepository.Restore.Refused -> _catalog.value =
                        PaywallCatalogState.NothingToSell.PurchaseRefused(restore.code)
                    BillingRepository.Restore.Restoring ->
                        // Only a sheet with a catalogue to sell shows the restoring state.
                        if (_catalog.value is PaywallCatalogState.Ready) {
                            _catalog.value = PaywallCatalogState.Restoring
                        }
                    else -> Unit
                }
            }
        }
        viewModelScope.launch {
            // Failures reported by the repository overwrite whatever failure is shown, including
            // one from purchase().
            billingRepository.purchaseFailures.collect { _purchaseFailure.value = it }
        }
    }

    /**
     * Decide the payment rail and show the matching pane, loading the Play catalog when that is
     * the rail.
     */
    fun load() {
        viewModelScope.launch {
            _catalog.value = PaywallCatalogState.Loading
            // Without a cached snapshot, only the direct edition refreshes it.
            val entitlement = entitlementStore.entitlement.value.snapshot
                ?: run { if (direct) entitlementStore.refresh().snapshot else null }
            val policy = policyOrNull(policyProvider)
            val renewingStore = PayRails.renewingStoreOf(entitlement)
            // The Play bundle reports "play" as its store and the direct bundle "none".
            val store = if (direct) "none" else "play"
            val decided = PayRails.decide(policy, renewingStore, store)
            _rails.value = decided
            val pane = PayRails.paneFor(direct, decided)
            // Null for the Play pane, so the web pane is drawn only for STORE and WEB.
            _webPane.value = pane.takeUnless { it == RailPane.PLAY }
            when (pane) {
                RailPane.PLAY -> _catalog.value = billingRepository.catalog()
                // For STORE and WEB the catalog stays at Loading; does nothing when no web
                // checkout was built.
                RailPane.STORE -> webCheckout?.showStoreManaged(storeManageUrl(entitlement))
                RailPane.WEB -> Unit
            }
        }
    }

    /**
     * Launch a purchase of [rung] and surface its failure, if any. Only runs while the catalog is
     * ready and the offer gate is open.
     */
    fun purchase(activity: Activity, rung: PaywallRung) {
        // Captured before launching, so the purchase uses the account id and rungs of the catalog
        // shown at the tap.
        val current = _catalog.value
        if (current !is PaywallCatalogState.Ready) return
        // The gate is read from the entitlement and restore state current at the tap, not from
        // when the catalog loaded.
        if (offerGate(entitlementStore.entitlement.value, billingRepository.restoreState.value) != OfferGate.OFFER) return

        viewModelScope.launch {
            _purchaseFailure.value = when (
                val result = billingRepository.purchase(
                    activity,
                    rung,
                    current.obfuscatedAccountId,
                    current.rungs,
                )
            ) {
                // A successful launch clears any failure left from an earlier attempt.
                LaunchResult.Launched -> null
                is LaunchResult.Failed -> result.failure
            }
        }
    }

    /** Clears the shown purchase failure. */
    fun dismissFailure() {
        _purchaseFailure.value = null
    }

    /** Restore purchases; a call while a restore is already running is ignored. */
    fun restore() {
        if (_restoreUi.value == RestoreUi.Restoring) return
        // Set before launching, so a second tap before the coroutine starts is already ignored.
        _restoreUi.value = RestoreUi.Restoring
        viewModelScope.launch {
            _restoreUi.value = PaywallRestore.perform(billingRepository, entitlementStore)
        }
    }

    /**
     * Refresh the entitlement against the server and, if the account now has an upgrade to offer,
     * reload the sheet for it. A call while a check is running is ignored.
     */
    fun checkAgain() {
        // Only one re-check runs at a time; a finished or cancelled job lets a new one start.
        if (checking?.isActive == true) return
        checking = viewModelScope.launch {
            val entitlement = entitlementStore.refresh(true)
            _checkedOnce.value = true

            val carry = carry
            if (carry != null) {
                // With a carry, the routing decision replaces the plain offersUpgrade test.
                val decided = PaywallRouting.recheck(entitlement, carry)
                if (decided is PaywallRoute.Offer) {
                    // Set before becameOffer, so a collector reacting to becameOffer already sees
                    // the new reason.
                    _rerouted.value = PaywallRouting.reason(decided, locationName)
                    _becameOffer.value = true
                    // Re-runs the rail decision, resetting the catalog to Loading first.
                    load()
                }
            } else if (entitlement.offersUpgrade()) {
                _becameOffer.value = true
                load()
            }
        }
    }

    private var checking: Job? = null
}

/**
 * Builds the manage-subscription URL. In the direct edition it picks the RENEWING row, else an
 * ACTIVE/TRIAL row, else an EXPIRING row: a non-Google row yields its `manageUrl`, a Google row
 * its `manageUrl` or the Play account-subscriptions page for the package and sku. Null when there
 * is no such row. Otherwise it takes the RENEWING row (or the first one) and returns its
 * `manageUrl`, falling back to the Play account-subscriptions page.
 */
internal fun manageSubscriptionUrl(
        snapshot: MeResponse?,
        packageName: String = "com.seldafen.android",
        direct: Boolean = Edition.isDirect,
): String? {
    if (direct) {
        val rows = snapshot?.subscriptions
        // Order: RENEWING, then ACTIVE or TRIAL, then EXPIRING; other states yield null.
        val row = rows?.firstOrNull { it.state == SubscriptionState.RENEWING }
                ?: rows?.firstOrNull { it.state == SubscriptionState.ACTIVE || it.state == SubscriptionState.TRIAL }
                ?: rows?.firstOrNull { it.state == SubscriptionState.EXPIRING }
        if (row == null) return null
        // No Play fallback for non-Google rows: a missing manageUrl returns null.
        if (row.vendor != "google") return row.manageUrl
        return row.manageUrl ?: "https://play.google.com/store/account/subscriptions?package=$packageName&sku=${row.productId}"
    }
    // Otherwise the first row of any state; no rows still yields the Play page.
    val row = snapshot?.subscriptions?.let { rows -> rows.firstOrNull { it.state == SubscriptionState.RENEWING } ?: rows.firstOrNull() }
    row?.manageUrl?.let { return it }
    // Only a Google row adds its sku, e.g. "&sku=p1"; otherwise just the package.
    val sku = row?.takeIf { it.vendor == "google" }?.productId?.let { "&sku=$it" }.orEmpty()
    return "https://play.google.com/store/account/subscriptions?package=$packageName$sku"
}

/** The manage URL for the RENEWING Google-vendor subscriptions; null unless the renewing store is Google. */
fun storeManageUrl(snapshot: MeResponse?): String? =
    if (PayRails.renewingStoreOf(snapshot) != "google") null
    else manageSubscriptionUrl(snapshot?.copy(
        subscriptions = (snapshot.subscriptions ?: emptyList()).filter {
            // Leaves only renewing Google rows; if none remain, the direct branch returns null.
            it.state == SubscriptionState.RENEWING && it.vendor == "google"
        },
    ), direct = true)

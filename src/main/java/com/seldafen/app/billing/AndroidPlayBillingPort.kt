/*
 * Adapts the Play Billing client to the app's PlayBillingPort. It connects to the store, turns
 * subscription product details into RawRung lists through PaywallCalc, reads current
 * subscriptions, acknowledges purchases and starts purchase or plan-change flows. Each call runs
 * inside guardedPortCall or guardedPortCallSync, with a fallback result chosen per method.
 * launchPurchaseFlow depends on an earlier queryOffers, because it reads ProductDetails from the
 * cache that queryOffers fills. Purchase outcomes do not come back from launchPurchaseFlow; the
 * client's listener pushes them into purchasesUpdated.
 */
package com.seldafen.app.billing

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync
import com.seldafen.app.paywall.PaywallCalc
import com.seldafen.app.paywall.PaywallRung
import com.seldafen.app.paywall.PlayOffer
import com.seldafen.app.paywall.PlayPhase
import com.seldafen.app.paywall.RawRung
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import timber.log.Timber

/**
 * [PlayBillingPort] backed by the Play Billing client.
 *
 * `queryPurchases` uses the runtime suspend wrapper (`queryPurchasesAsync`);
 * the purchase flow uses the typed `launchBillingFlow` behind the sync port
 * contract.
 */
class AndroidPlayBillingPort(context: Context) : PlayBillingPort {

    /**
     * The application context is kept so the lazily built client does not hold on to a short-lived
     * context such as an Activity passed in.
     */
    private val appContext: Context = context.applicationContext

    // Product details from the last successful queryOffers, keyed by product id.
    private val cachedDetails = mutableMapOf<String, ProductDetails>()

    /**
     * The buffer of 8 lets tryEmit in the listener succeed without suspending while collectors
     * lag. With no collectors the value is dropped, and once the buffer is full tryEmit returns
     * false and the update is lost.
     */
    private val _purchasesUpdated = MutableSharedFlow<PurchasesUpdate>(extraBufferCapacity = 8)
    override val purchasesUpdated: SharedFlow<PurchasesUpdate> = _purchasesUpdated.asSharedFlow()

    /**
     * Maps each Play callback to at most one PurchasesUpdate. OK with a non-null list becomes
     * Success with converted records, and a user cancel emits nothing. Every other code becomes
     * Failed, including OK with a null list, which reaches the second branch because OK is not
     * USER_CANCELED.
     */
    private val listener = PurchasesUpdatedListener { billingResult, purchases ->
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            _purchasesUpdated.tryEmit(PurchasesUpdate.Success(purchases.map { it.toRecord() }))
            return@PurchasesUpdatedListener
        }
        // A user cancel is not reported as a failure.
        if (billingResult.responseCode != BillingClient.BillingResponseCode.USER_CANCELED) {
            _purchasesUpdated.tryEmit(
                PurchasesUpdate.Failed(PurchaseFailures.fromResponseCode(billingResult.responseCode)),
            )
        }
    }

    /**
     * The client is built on first use. The listener registered here receives the result of every
     * billing flow launched through this client.
     */
    private val client: BillingClient by lazy {
        BillingClient.newBuilder(appContext)
            .setListener(listener)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder().enableOneTimeProducts().build(),
            )
            .build()
    }

    override suspend fun connect(): ConnectResult = guardedPortCall(
        ConnectResult.Failed(PurchaseFailure.StoreUnavailable),
    ) {
        // A ready client skips startConnection, so repeated connect calls return at once.
        if (client.isReady) {
            ConnectResult.Connected
        } else {
            // Suspends until onBillingSetupFinished reports a result. The isActive check prevents
            // a second resume if the callback fires again or the caller was cancelled.
            val result = suspendCancellableCoroutine { cont ->
                client.startConnection(object : BillingClientStateListener {
                    override fun onBillingSetupFinished(billingResult: BillingResult) {
                        if (cont.isActive) cont.resume(billingResult)
                    }

                    // A disconnect only logs and does not resume anything. Reconnection happens
                    // when a later connect call finds isReady false.
                    override fun onBillingServiceDisconnected() =
                        Timber.i("billing: Play Store connection dropped")
                })
            }
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                ConnectResult.Connected
            } else {
                ConnectResult.Failed(PurchaseFailures.fromResponseCode(result.responseCode))
            }
        }
    }

    override suspend fun queryOffers(productIds: List<String>): List<RawRung> {
        // Empty input returns at once without touching the client.
        if (productIds.isEmpty()) return emptyList()
        return guardedPortCall(emptyList()) {
            // All ids are requested as SUBS products in a single query.
            val products = productIds.map { productId ->
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build()
            }
            val result = client.queryProductDetails(
                QueryProductDetailsParams.newBuilder().setProductList(products).build(),
            )
            // A non-OK response yields an empty list and leaves the cache unchanged.
            if (result.billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                return@guardedPortCall emptyList()
            }
            val details = result.productDetailsList ?: emptyList()
            // Entries are overwritten per product id and never removed, so a product missing from
            // this result keeps its older details.
            details.forEach { cachedDetails[it.productId] = it }
            // PaywallCalc.rawRungs is called once per product with all of that product's offers.
            // The per-product lists are concatenated in the order Play returned the products.
            details.flatMap { pd ->
                PaywallCalc.rawRungs(
                    productId = pd.productId,
                    offers = pd.subscriptionOfferDetails.orEmpty().map { offer ->
                        PlayOffer(
                            basePlanId = offer.basePlanId,
                            offerId = offer.offerId,
                            offerToken = offer.offerToken,
                            phases = offer.pricingPhases.pricingPhaseList.map { phase ->
                                PlayPhase(
                                    priceMicros = phase.priceAmountMicros,
                                    formattedPrice = phase.formattedPrice,
                                    currencyCode = phase.priceCurrencyCode,
                                    billingPeriodIso8601 = phase.billingPeriod,
                                )
                            },
                        )
                    },
                )
            }
        }
    }

    /**
     * Only SUBS purchases are read, and each one is converted with toRecord.
     */
    override suspend fun queryPurchases(): List<PurchaseRecord>? = guardedPortCall(null) {
        val result = client.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build(),
        )
        if (result.billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            null // query failed: unknown, not an empty list
        } else {
            result.purchasesList.map { it.toRecord() }
        }
    }

    /**
     * Returns true only when Play answers OK. Any other code becomes false, and which failure it
     * was is not kept.
     */
    override suspend fun acknowledge(purchaseToken: String): Boolean =
        guardedPortCall(false) {
            client.acknowledgePurchase(
                AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchaseToken)
                    .build(),
            ).responseCode == BillingClient.BillingResponseCode.OK
        }

    /**
     * Returns once the billing UI is launched or refused. The purchase outcome arrives later
     * through purchasesUpdated.
     */
    override fun launchPurchaseFlow(
        activity: Activity,
        offer: PaywallRung,
        obfuscatedAccountId: String,
        replace: SubscriptionReplacement?,
    ): LaunchResult = guardedPortCallSync(LaunchResult.Failed(PurchaseFailure.StoreUnavailable)) {
        // No cache entry means queryOffers has not yet returned this product. This is reported as
        // DeveloperError without querying again.
        val details = cachedDetails[offer.productId]
            ?: return@guardedPortCallSync LaunchResult.Failed(PurchaseFailure.DeveloperError)
        val flow = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(
                listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(details)
                        .setOfferToken(offer.offerToken)
                        .build(),
                ),
            )
            .setObfuscatedAccountId(obfuscatedAccountId)
        // With a replacement, the old purchase token and the mode make the flow a plan change
        // rather than a new subscription.
        if (replace != null) {
            flow.setSubscriptionUpdateParams(
                BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                    .setOldPurchaseToken(replace.oldPurchaseToken)
                    .setSubscriptionReplacementMode(
                        when (replace.mode) {
                            // This when has no else branch, so it compiles only while it covers
                            // every ReplacementMode value.
                            ReplacementMode.WITH_TIME_PRORATION ->
                                BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITH_TIME_PRORATION
                            ReplacementMode.DEFERRED ->
                                BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.DEFERRED
                        },
                    )
                    .build(),
            )
        }
        val result = client.launchBillingFlow(activity, flow.build())
        // Only OK counts as launched; every other code is mapped through PurchaseFailures.
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            LaunchResult.Launched
        } else {
            LaunchResult.Failed(PurchaseFailures.fromResponseCode(result.responseCode))
        }
    }

    /**
     * Play states other than PURCHASED and PENDING map to UNSPECIFIED. When accountIdentifiers is
     * null, the record's account id is null.
     */
    private fun Purchase.toRecord(): PurchaseRecord = PurchaseRecord(
        purchaseToken = purchaseToken,
        productIds = products,
        state = when (purchaseState) {
            Purchase.PurchaseState.PURCHASED -> PurchaseState.PURCHASED
            Purchase.PurchaseState.PENDING -> PurchaseState.PENDING
            else -> PurchaseState.UNSPECIFIED
        },
        isAcknowledged = isAcknowledged,
        obfuscatedAccountId = accountIdentifiers?.obfuscatedAccountId,
        purchaseTimeMillis = purchaseTime,
    )
}

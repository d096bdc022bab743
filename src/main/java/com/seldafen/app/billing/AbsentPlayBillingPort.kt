/*
 * Implements PlayBillingPort as a stateless singleton with constant answers, ignoring all
 * arguments, so callers can follow their normal failure paths without a store connection.
 */
package com.seldafen.app.billing

import android.app.Activity
import com.seldafen.app.paywall.PaywallRung
import com.seldafen.app.paywall.RawRung
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Billing port used when no billing client is available: every call either
 * fails with [PurchaseFailure.StoreUnavailable] or yields nothing.
 */
internal object AbsentPlayBillingPort : PlayBillingPort {
    /**
     * No code here emits into this flow, so its collectors never receive an update.
     */
    override val purchasesUpdated: SharedFlow<PurchasesUpdate> = MutableSharedFlow()

    override suspend fun connect(): ConnectResult =
        ConnectResult.Failed(PurchaseFailure.StoreUnavailable)

    override suspend fun queryOffers(productIds: List<String>): List<RawRung> = emptyList()

    /**
     * Unlike queryOffers, which returns an empty list, this returns null.
     */
    override suspend fun queryPurchases(): List<PurchaseRecord>? = null

    override suspend fun acknowledge(purchaseToken: String): Boolean = false

    override fun launchPurchaseFlow(
        activity: Activity,
        offer: PaywallRung,
        obfuscatedAccountId: String,
        replace: SubscriptionReplacement?,
    ): LaunchResult = LaunchResult.Failed(PurchaseFailure.StoreUnavailable)
}

package com.seldafen.app.billing

import android.app.Activity
import com.seldafen.app.paywall.PaywallRung
import com.seldafen.app.paywall.RawRung
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.SharedFlow
import timber.log.Timber

/**
 * Runs [block], answering [fallback] when it fails with an exception or a linkage error; the
 * failure is logged. A cancellation is rethrown.
 */
suspend fun <T> guardedPortCall(fallback: T, block: suspend () -> T): T =
    try {
        block()
    } catch (e: CancellationException) {
        // Rethrown ahead of the Exception catch so coroutine cancellation is never turned into
        // [fallback].
        throw e
    } catch (e: LinkageError) {
        // Linkage errors surface when billing library classes are missing or incompatible at
        // runtime; other Errors still propagate.
        Timber.w(e, "billing: a Play Billing port call failed unexpectedly")
        fallback
    } catch (e: Exception) {
        Timber.w(e, "billing: a Play Billing port call failed unexpectedly")
        fallback
    }

/** Blocking twin of [guardedPortCall]: answers [fallback] when [block] fails, logging the failure. */
fun <T> guardedPortCallSync(fallback: T, block: () -> T): T =
    try {
        // No separate cancellation catch here; any Exception becomes [fallback].
        block()
    } catch (e: LinkageError) {
        // Same handling as the suspend form: log, then degrade to [fallback] rather than crash.
        Timber.w(e, "billing: a Play Billing port call failed unexpectedly")
        fallback
    } catch (e: Exception) {
        Timber.w(e, "billing: a Play Billing port call failed unexpectedly")
        fallback
    }

/**
 * Coroutine/Flow port over the Play Billing library. Named *-Port* so it never collides in
 * import scope with the library's own client types.
 */
interface PlayBillingPort {
    /** Connects to the store billing service. */
    suspend fun connect(): ConnectResult

    /**
     * Launches the store sheet. [replace] marks a subscription replacement; null is a fresh
     * purchase. The [Activity] is only a call argument.
     */
    fun launchPurchaseFlow(
        activity: Activity,
        offer: PaywallRung,
        obfuscatedAccountId: String,
        replace: SubscriptionReplacement? = null,
    ): LaunchResult

    /** Purchase updates delivered by the store. */
    val purchasesUpdated: SharedFlow<PurchasesUpdate>

    /** Offers for [productIds]. */
    suspend fun queryOffers(productIds: List<String>): List<RawRung>

    /** The current purchase records. */
    suspend fun queryPurchases(): List<PurchaseRecord>?

    /** Acknowledges [purchaseToken]; true when the store accepted it. */
    suspend fun acknowledge(purchaseToken: String): Boolean
}
